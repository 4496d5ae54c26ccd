/*
 * Shows search results as an expandable list: each program is one group row with its title,
 * channel, start time and duration, and exactly one child row with play, record and series-record
 * controls plus a description. The caller supplies the list through setData, and both row kinds
 * cache their views in a holder stored as the view's tag, so recycled rows are only re-bound.
 * Child controls post bus events for playback and call Api asynchronously to add or remove
 * recordings and rules, reading checked states from the Pvr in the Data singleton.
 * ChildHolder.program records which program a row currently shows, so late network callbacks can
 * tell whether the row has since been recycled.
 */
package cz.garrolix.android.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cz.garrolix.android.R;
import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.api.exception.ErrorResponseException;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.core.model.Pvr;
import cz.garrolix.android.event.CreateRuleMsgEvent;
import cz.garrolix.android.event.PlayTimeShiftEvent;
import cz.garrolix.android.event.RecordMsgEvent;
import cz.garrolix.android.ui.TextViewEx;
import cz.garrolix.android.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SearchAdapter extends BaseExpandableListAdapter {

    /**
     * Group position indexes straight into this list; it starts empty so counts are zero before
     * setData is called.
     */
    private List<Program> mPrograms;
    Context	mContext;

    public SearchAdapter(Context context) {
        mContext = context;
        mPrograms = new ArrayList<>();
    }

    @Override
    public int getGroupCount() {
        return mPrograms.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every program has a single child, the row of controls and description shown when the
        // group expands.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, and hasStableIds returns false, so the list view does not rely
        // on them across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupHolder h;

        // Only a fresh view is inflated and given a holder; a recycled view reuses the holder in
        // its tag, so the lookups run once per view.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.pvr_group_row, parent, false);

            h = new GroupHolder();
            h.title = (TextView)convertView.findViewById(R.id.pvr_group_title);
            h.detail = (TextView)convertView.findViewById(R.id.pvr_group_detail);
            h.groupIndicator = (ImageView) convertView.findViewById(R.id.pvr_group_indicator);
            convertView.setTag(h);
        } else {
            h = (GroupHolder)convertView.getTag();
        }

        final Program program = mPrograms.get(groupPosition);

        h.title.setText(program.title);

        Channel chan = Data.getInstance().getChannelById(program.channelId);
        // The channel title is used when Data knows the channel, otherwise the raw channelId;
        // start time is formatted as day.month. hour:minute, and program.duration is multiplied by
        // 60 before Util formats it.
        h.detail.setText(((chan != null) ? chan.title : program.channelId) + " | " + program.startTime.toString("dd.MM. HH:mm") + " | " + Util.getHumanReadableDuration(program.duration * 60));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ChildHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.program_row, parent, false);

            holder = new ChildHolder();
            holder.play = (Button)convertView.findViewById(R.id.program_play);
            holder.record = (AppCompatCheckBox)convertView.findViewById(R.id.program_record);
            holder.recordSerial = (AppCompatCheckBox)convertView.findViewById(R.id.program_record_serial);
            holder.description = (TextViewEx)convertView.findViewById(R.id.program_description);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder)convertView.getTag();
        }

        final Program program = mPrograms.get(groupPosition);
        // Set on every bind so the async callbacks below can compare against whatever program the
        // recycled row shows when they finish.
        holder.program = program;
        DateTime now = Data.getInstance().getNow();

        // Play appears only for programs whose start is before Data's current time and that have
        // some availability; the listener is replaced on each bind so a recycled button plays the
        // program now shown.
        if (program.startTime.isBefore(now) && (program.availability != Program.Availability.NONE)) {
            holder.play.setVisibility(View.VISIBLE);
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BusProvider.getInstance().post(new PlayTimeShiftEvent(program));
                }
            });
        } else {
            holder.play.setVisibility(View.GONE);
        }

        // May be null; then record boxes show unchecked, and the listeners below capture this
        // bind-time value rather than reading Data again.
        Pvr pvr = Data.getInstance().getPvr();

        // Programs with no availability cannot be recorded, so both boxes are disabled, the
        // record box is cleared and the series box hidden.
        if (program.availability == Program.Availability.NONE) {
            holder.recordSerial.setEnabled(false);
            holder.recordSerial.setVisibility(View.GONE);
            holder.record.setEnabled(false);
            holder.record.setChecked(false);
        } else {
            holder.recordSerial.setEnabled(true);
            holder.record.setEnabled(true);

            if (pvr != null) {
                holder.record.setChecked(pvr.isRecorded(program));
            } else {
                holder.record.setChecked(false);
            }

            holder.record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The box has already toggled when onClick runs, so checked means the user
                    // asked to record and unchecked means they asked to delete; on success nothing
                    // else happens here and the box keeps its new state.
                    if (holder.record.isChecked()) {
                            Api.getInstance(mContext).recordEvent(program.eventId)
                                    .subscribeOn(Schedulers.newThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            record -> {

                                            },
                                            throwable -> {
                                                Timber.w(throwable, "cannot record event");

                                                // The click has already toggled the box before this
                                                // request runs, so a failure must uncheck it again
                                                // to match the server, unless the recycled row now
                                                // shows another program. Only ErrorResponseException
                                                // messages are posted for the user; other errors are
                                                // just logged.
                                                if (program.equals(holder.program)) holder.record.setChecked(false);
                                                if(throwable instanceof ErrorResponseException) {
                                                    BusProvider.getInstance().post(new RecordMsgEvent(throwable.getMessage()));
                                                }
                                            }
                                    );
                    } else {
                        // With no Pvr there is no record id to delete, so the box is rechecked;
                        // with a Pvr but no record id for this program, no request is sent and the
                        // box stays unchecked.
                        if (pvr != null) {
                            String recordId = pvr.getRecordId(program);
                            if (recordId != null) {
                                    Api.getInstance(mContext).deleteRecord(recordId)
                                            .subscribeOn(Schedulers.newThread())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(
                                                    aBoolean -> {

                                                    },
                                                    throwable -> {
                                                        Timber.w(throwable, "cannot delete record");

                                                        // Deletion failed, so the record still exists and
                                                        // the box is rechecked, but only if this row still
                                                        // shows the same program.
                                                        if (program.equals(holder.program)) holder.record.setChecked(true);
                                                    }
                                            );
                            }
                        } else {
                            holder.record.setChecked(true);
                        }
                    }
                }
            });

            // The series box is offered only when the program carries a non-empty rule and its
            // availability is PVR or PVR_ALLOWED; any other program hides it.
            if ((program.rule != null) && (!program.rule.equals(""))
                && ((program.availability == Program.Availability.PVR) || (program.availability == Program.Availability.PVR_ALLOWED))) {
                holder.recordSerial.setVisibility(View.VISIBLE);

                if (pvr != null) {
                    holder.recordSerial.setChecked(pvr.isRuleEnabled(program));
                } else {
                    holder.recordSerial.setChecked(false);
                }

                holder.recordSerial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Mirrors the record box: a checked box after the click creates a rule
                        // from the event id, an unchecked one deletes the rule the Pvr maps to
                        // this program.
                        if (holder.recordSerial.isChecked()) {
                                Api.getInstance(mContext).createRule(program.eventId).subscribeOn(Schedulers.newThread())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(
                                                rule -> {

                                                },
                                                throwable -> {
                                                    Timber.w(throwable, "cannot create rule");

                                                    // Creation failed, so the box is unchecked to match,
                                                    // unless the row has been recycled; only
                                                    // ErrorResponseException messages are posted for the
                                                    // user.
                                                    if (program.equals(holder.program)) holder.recordSerial.setChecked(false);
                                                    if(throwable instanceof ErrorResponseException) {
                                                        BusProvider.getInstance().post(new CreateRuleMsgEvent(throwable.getMessage()));
                                                    }
                                                }
                                        );
                        } else {
                            // When the Pvr knows no rule id for this program, nothing is sent and
                            // the box stays unchecked.
                            if (pvr != null) {
                                String ruleId = pvr.getRuleId(program);
                                if (ruleId != null) {
                                        Api.getInstance(mContext).deleteRule(ruleId)
                                                .subscribeOn(Schedulers.newThread())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(
                                                        aBoolean -> {

                                                        },
                                                        throwable -> {
                                                            Timber.w(throwable, "cannot delete rule");

                                                            // A failed delete leaves the rule in place, so the
                                                            // box is checked again for the same program.
                                                            if (program.equals(holder.program)) holder.recordSerial.setChecked(true);
                                                        }
                                                );
                                }
                            } else {
                                // Without a Pvr the rule cannot be found, so the uncheck is
                                // undone.
                                holder.recordSerial.setChecked(true);
                            }
                        }
                    }
                });
            } else {
                holder.recordSerial.setVisibility(View.GONE);
            }

        }

        // An empty or null description hides the view so the row collapses; otherwise it is shown
        // and filled through TextViewEx.
        if ((program.description == null) || (program.description.equals(""))) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(program.description, true);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable; all interaction goes through their buttons and
        // checkboxes.
        return false;
    }

    /**
     * Keeps the caller's list itself rather than a copy, and notifies no observers, so the caller
     * must call notifyDataSetChanged to refresh the view.
     */
    public void setData(List<Program> programs) {
        mPrograms = programs;
    }

    /**
     * Clears the list in place, which empties the same list object that was handed to setData.
     */
    public void clearData() {
        mPrograms.clear();
    }

    /**
     * Cached views for a group row, stored as the view's tag.
     */
    private static class GroupHolder {
        TextView title;
        TextView detail;
        ImageView groupIndicator;
    }

    /**
     * Cached views for a child row plus the program currently bound to it.
     */
    static class ChildHolder {
        /**
         * Rewritten on each bind; async callbacks compare against it before restoring a checkbox.
         */
        Program program;
        Button play;
        AppCompatCheckBox record;
        AppCompatCheckBox recordSerial;
        TextViewEx description;
    }
}
