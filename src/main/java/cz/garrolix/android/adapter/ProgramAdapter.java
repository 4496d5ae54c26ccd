/*
 * Feeds an expandable list where each program is a group row with its title, start and end time
 * and an expand arrow, and each group has exactly one child row with play, record and
 * serial-record controls plus a description. Programs are appended with addItems and dropped with
 * clear, and setCurrentProgram marks one group by its index so that row shows its left line and a
 * selected title. The child checkboxes call the Api on a new thread, handle the result on the main
 * thread, and reset the box on failure if the recycled row still shows the same program. Data
 * supplies the current time and the Pvr state that decides which boxes start checked.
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

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class ProgramAdapter extends BaseExpandableListAdapter {
    /**
     * Used both to get the layout inflater and to get the Api instance.
     */
    Context mContext;
    private List<Program> mPrograms;
    /**
     * Stays null until setCurrentProgram is called and again after clear; holds -1 when the
     * program given was not in the list.
     */
    private Integer mCurrentProgramPosition;
    private Channel mChannel;

    public ProgramAdapter(Context context) {
        mContext = context;
        mPrograms = new ArrayList<>();
    }

    @Override
    public int getGroupCount() {
        return mPrograms.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each program has one child, its detail row. That is why getChild can return null:
        // getChildView reads the program straight from the group position.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mPrograms.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The id comes from the program's hashCode, so hasStableIds holds only while that hash
        // stays the same for a program. Falling back to the position when the list is empty keeps
        // get from being called on an empty list.
        return mPrograms.isEmpty() ? groupPosition : mPrograms.get(groupPosition).hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id adds the position to the program hash, so a program hashing to 1000 at
        // position 3 gets child id 1003.
        return mPrograms.get(groupPosition).hashCode() + groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;

        // Row views are recycled: the inner views are looked up once and cached in the tag. Every
        // bind must therefore reset each view state it uses, which is why both branches below set
        // the left line and the selection.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.program_group_row, parent, false);

            holder = new GroupViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.program_group_title);
            holder.time = (TextView) convertView.findViewById(R.id.program_group_time);
            holder.leftLine = convertView.findViewById(R.id.left_line);
            holder.groupIndicator = (ImageView) convertView.findViewById(R.id.program_group_indicator);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        if (mCurrentProgramPosition != null) {
            // The boxed position is unboxed for the comparison, so values compare as numbers. A
            // value of -1 matches no group.
            holder.leftLine.setVisibility(mCurrentProgramPosition == groupPosition ? View.VISIBLE : View.GONE);
            holder.title.setSelected(mCurrentProgramPosition == groupPosition);
        } else {
            holder.title.setSelected(false);
            holder.leftLine.setVisibility(View.GONE);
        }

        Program program = mPrograms.get(groupPosition);

        // Programs with NONE availability show their title in the disabled style.
        holder.title.setEnabled(program.availability != Program.Availability.NONE);
        holder.title.setText(program.title);
        // Both times use the "HH:mm" pattern, giving for example "20:00 - 21:30".
        holder.time.setText(program.startTime.toString("HH:mm") + " - " + program.endTime.toString("HH:mm"));

        holder.groupIndicator.setImageResource(isExpanded ? R.drawable.ic_action_collapse : R.drawable.ic_action_expand);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.program_row, parent, false);

            holder = new ChildViewHolder();
            holder.record = (AppCompatCheckBox) convertView.findViewById(R.id.program_record);
            holder.play = (Button) convertView.findViewById(R.id.program_play);
            holder.recordSerial = (AppCompatCheckBox) convertView.findViewById(R.id.program_record_serial);
            holder.description = (TextViewEx) convertView.findViewById(R.id.program_description);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        final Program program = mPrograms.get(groupPosition);
        // Records which program this recycled row shows now. The async failure handlers compare
        // against it, so they only touch the checkbox if the row has not been rebound to another
        // program meanwhile.
        holder.program = program;

        // Play is offered only for an available program whose start lies before Data's current
        // time. A click posts a PlayTimeShiftEvent on the bus for whoever handles playback.
        if(program.startTime.isBefore(Data.getInstance().getNow()) && program.availability != Program.Availability.NONE){
            holder.play.setVisibility(View.VISIBLE);
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BusProvider.getInstance().post(new PlayTimeShiftEvent(program));
                }
            });
        } else {
            holder.play.setVisibility(View.GONE);
        }

        // With no Pvr state, both boxes show unchecked and the uncheck branches below cannot find
        // ids.
        Pvr pvr = Data.getInstance().getPvr();

        // Unavailable programs get both checkboxes disabled, the record box cleared and the serial
        // box hidden. Their listeners are left as the recycled view had them.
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
                public void onClick(View v) {
                    // The checkbox has already toggled when this runs, so its state is the user's
                    // new choice. Each failure handler below flips it back, if the row still
                    // shows this program, so the box keeps matching the server.
                    if (holder.record.isChecked()) {
                        // The success handler does nothing, so the box keeps the state the user
                        // clicked.
                        Api.getInstance(mContext).recordEvent(program.eventId)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(record -> {
                                }, throwable -> {
                                    Timber.w(throwable, "cannot record event");
                                    if (program.equals(holder.program)) holder.record.setChecked(false);
                                    // Only ErrorResponseException messages reach the bus as a
                                    // RecordMsgEvent; any other error is just logged.
                                    if (throwable instanceof ErrorResponseException) {
                                        BusProvider.getInstance().post(new RecordMsgEvent(throwable.getMessage()));
                                    }
                                });

                    } else {
                        // Deleting needs the record id from the Pvr. If the Pvr has no id for this
                        // program, no request is made and the box stays unchecked.
                        if (pvr != null) {
                            String recordId = pvr.getRecordId(program);
                            if (recordId != null) {
                                Api.getInstance(mContext).deleteRecord(recordId)
                                        .subscribeOn(Schedulers.newThread())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(aBoolean -> {
                                        }, throwable -> {
                                            if (program.equals(holder.program)) holder.record.setChecked(true);
                                            Timber.w(throwable, "cannot delete record");
                                        });
                            }
                        } else {
                            // Without a Pvr there is nothing to delete, so the box is put straight
                            // back to checked.
                            holder.record.setChecked(true);
                        }
                    }
                }
            });

            // The serial box appears only for programs with a non-empty rule. A program without
            // one hides the box, and its old listener is left in place.
            if (program.rule != null && !program.rule.equals("")) {
                holder.recordSerial.setVisibility(View.VISIBLE);
                if (pvr != null) {
                    // Checked when the Pvr reports the program's rule as enabled.
                    holder.recordSerial.setChecked(pvr.isRuleEnabled(program));
                } else {
                    holder.recordSerial.setChecked(false);
                }
                holder.recordSerial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the same pattern as the record box: a checked state creates the
                        // rule and an unchecked state deletes it. Each failure resets the box.
                        if (holder.recordSerial.isChecked()) {
                            Api.getInstance(mContext).createRule(program.eventId)
                                    .subscribeOn(Schedulers.newThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(rule -> {
                                    }, throwable -> {
                                        Timber.w(throwable, "Cannot create rule");
                                        if (program.equals(holder.program)) holder.recordSerial.setChecked(false);
                                        if (throwable instanceof ErrorResponseException) {
                                            // Server error messages for rule creation go out as a
                                            // CreateRuleMsgEvent, while other failures are only
                                            // logged.
                                            BusProvider.getInstance().post(new CreateRuleMsgEvent(throwable.getMessage()));
                                        }
                                    });
                        } else {
                            if (pvr != null) {
                                // The rule id is looked up in the Pvr; if there is none, nothing
                                // is sent.
                                String ruleId = pvr.getRuleId(program);
                                if (ruleId != null) {
                                    Api.getInstance(mContext).deleteRule(ruleId)
                                            .subscribeOn(Schedulers.newThread())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(aBoolean -> {
                                            }, throwable -> {
                                                Timber.w(throwable, "Cannot delete rule");
                                                if (program.equals(holder.program)) holder.recordSerial.setChecked(true);
                                            });
                                }
                            } else {
                                holder.recordSerial.setChecked(true);
                            }
                        }
                    }
                });
            } else {
                holder.recordSerial.setVisibility(View.GONE);
            }
        }

        // An empty or missing description hides the view, so a recycled row cannot keep showing
        // the text of another program.
        if (program.description != null &&
                !program.description.equals("")) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(program.description, true);
        } else {
            holder.description.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The child row is not selectable; its buttons and checkboxes handle their own clicks.
        return false;
    }

    public void addItems(List<Program> programs) {
        // New programs go after the existing ones and duplicates are kept. Because earlier indexes
        // do not move, a current position set before stays correct.
        mPrograms.addAll(programs);
    }

    public void setCurrentProgram(Program program) {
        // indexOf uses Program.equals and gives -1 when the program is absent, so no group gets
        // highlighted.
        mCurrentProgramPosition = mPrograms.indexOf(program);
    }

    public int getCurrentProgramPosition() {
        // The stored value is unboxed here, so call this only after setCurrentProgram: after
        // construction or clear it is null, and unboxing null throws a NullPointerException.
        return mCurrentProgramPosition;
    }

    public void setChannel(Channel channel) {
        mChannel = channel;
    }

    public void clear() {
        // The position is reset along with the list so an old index cannot highlight a row of the
        // next list.
        mCurrentProgramPosition = null;
        mPrograms.clear();
    }

    /**
     * Cached views of a group row, stored in the row's tag.
     */
    static class GroupViewHolder {
        TextView title;
        TextView time;
        ImageView groupIndicator;
        View leftLine;
    }

    static class ChildViewHolder {
        /**
         * The program this row was last bound to. The async callbacks read it to detect recycling.
         */
        Program program;
        AppCompatCheckBox record;
        AppCompatCheckBox recordSerial;
        TextViewEx description;
        Button play;
    }
}
