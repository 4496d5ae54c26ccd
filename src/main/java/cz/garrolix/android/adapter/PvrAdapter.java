/*
 * Shows recordings as an expandable list in which each Record is a group with a single child row
 * of play and delete buttons, and rule headers appear as childless groups before the records of
 * that rule. Records and headers share one flat list built by poulateData from the constructor or
 * setData, so a group position indexes that list directly and counts headers as well as records.
 * Header checkboxes activate or delete a rule through Api, child buttons delete a record or post
 * bus events to play it or ask for a PIN, and setCurrentRecordPosition picks the record
 * getGroupView highlights. Each network call runs on a new thread and delivers its result on the
 * main thread.
 */
package cz.garrolix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cz.garrolix.android.R;
import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.api.exception.ErrorResponseException;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Pvr;
import cz.garrolix.android.core.model.Record;
import cz.garrolix.android.core.model.Rule;
import cz.garrolix.android.core.model.TimeShift;
import cz.garrolix.android.event.PlayPVREvent;
import cz.garrolix.android.event.RecordTimeShiftMsgEvent;
import cz.garrolix.android.event.ShowPinDialogEvent;
import cz.garrolix.android.util.Util;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Adapter for groups and childrens in expandable list
 */
public class PvrAdapter extends BaseExpandableListAdapter {

    /**
     * View type values for records and rule headers; they must stay within 0 to
     * getGroupTypeCount() - 1 because the list recycles rows per type.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    Context mContext;
    /**
     * Flat list of groups: each Rule is followed by its Records
     */
    private List<Object> mData;

    /**
     * Index into mData, with headers counted, of the highlighted record, or null when no record is
     * highlighted; only clearData resets it to null.
     */
    private Integer mCurrentRecordPosition;

    /**
     * Create adapter data from given list of records
     * @param records list of source data
     */
    public PvrAdapter(Context context, List<Record> records, List<Rule> rules) {
        mContext = context;
        // If either list is null the adapter starts empty instead of building groups.
        if (records != null && rules != null) {
            poulateData(records, rules);
        } else {
            mData = new ArrayList<>();
        }
    }

    /**
     * Replaces mData with records in their given order, inserting a Rule from the Pvr before a
     * record whenever a new rule begins. For example, records A(r1), B(r1), C(no rule), D(r2) give
     * [r1, A, B, C, r2, D].
     */
    private void poulateData(List<Record> records, List<Rule> rules) {

        // place record to groups by group(rule) id
        mData = new ArrayList<>(records.size() + rules.size());
        String lastRule = null;
        Pvr pvr = Data.getInstance().getPvr();

        for (Record record : records) {
            // Only a non-empty rule id that differs from the last one that produced a header adds
            // a header. Records without a rule leave lastRule unchanged, so A(r1), C(none), B(r1)
            // give [r1, A, C, B] with a single header.
            if (record.ruleId != null && ! record.ruleId.equals("") && !record.ruleId.equals(lastRule)) {
                mData.add(pvr.getRuleById(record.ruleId));
                lastRule = record.ruleId;
            }
            mData.add(record);
        }

    }

    @Override
    public int getGroupTypeCount() {
        // Matches the two type constants returned by getGroupType.
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Anything in mData that is not a Record is treated as a rule header.
        return mData.get(groupPosition) instanceof Record ? TYPE_ITEM : TYPE_SEPARATOR;
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each record group has exactly one child, the row with its play and delete buttons; a
        // rule header has none.
        return getGroupType(groupPosition) == TYPE_ITEM ? 1 : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // No child object is exposed; getChildView reads the Record from the group position
        // instead.
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // With data present, both branches use the item's hashCode, so the stable ids promised by
        // hasStableIds depend on how Record and Rule compute their hash codes.
        if (mData.isEmpty()) {
            return groupPosition;
        } else if (getGroupType(groupPosition) == TYPE_ITEM) {
            return mData.get(groupPosition).hashCode();
        } else {
            return mData.get(groupPosition).hashCode();
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = convertView;
        final int rowType = getGroupType(groupPosition);

        // A holder is created only for a newly inflated row and stored under its layout id. A
        // recycled convertView is reused because the list hands back rows of the same group type.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (rowType == TYPE_ITEM) {
                row = inflater.inflate(R.layout.pvr_group_row, parent, false);
                GroupViewHolder holder = new GroupViewHolder();
                holder.title = (TextView) row.findViewById(R.id.pvr_group_title);
                holder.detail = (TextView) row.findViewById(R.id.pvr_group_detail);
                holder.leftLine = row.findViewById(R.id.left_line);
                holder.groupIndicator = (ImageView) row.findViewById(R.id.pvr_group_indicator);
                row.setTag(R.layout.pvr_group_row, holder);
            } else {
                row = inflater.inflate(R.layout.pvr_section_row, parent, false);
                SectionViewHolder sectionViewHolder = new SectionViewHolder();
                sectionViewHolder.title = (TextView) row.findViewById(R.id.pvr_section);
                sectionViewHolder.recordSerial = (CheckBox) row.findViewById(R.id.pvr_record_serial);
                row.setTag(R.layout.pvr_section_row, sectionViewHolder);
            }
        }

        switch (rowType) {
            case TYPE_ITEM:
                GroupViewHolder holder = (GroupViewHolder) row.getTag(R.layout.pvr_group_row);
                // The side line and the title colour mark the record found by
                // setCurrentRecordPosition; that position counts headers too, so it matches
                // groupPosition.
                if (mCurrentRecordPosition != null) {
                    holder.leftLine.setVisibility(mCurrentRecordPosition == groupPosition ? View.VISIBLE : View.GONE);
                    holder.title.setTextColor(mContext.getResources().getColor(mCurrentRecordPosition == groupPosition ? R.color.base_color : R.color.black_87));
                } else {
                    holder.leftLine.setVisibility(View.GONE);
                }
                final Record record = (Record) mData.get(groupPosition);
                // When this record is not the highlighted one, the title colour shows whether the
                // record is enabled, and it overrides the colour set above. This keeps recycled
                // rows from carrying over the highlight colour.
                if (!Integer.valueOf(groupPosition).equals(mCurrentRecordPosition)) {
                    holder.title.setTextColor(mContext.getResources().getColor(record.enabled ? R.color.black_87 : R.color.black_54));
                }
                holder.title.setText(record.title);
                holder.detail.setText(
                        record.channelName   + " | " +
                        record.startTime.toString("dd.MM. HH:mm") + " | " +
                        Util.getHumanReadableDuration(record.eventDuration));
                // The indicator icon follows the expanded state, which decides whether the child
                // row with the buttons is shown.
                holder.groupIndicator.setImageResource(isExpanded ? R.drawable.ic_action_collapse : R.drawable.ic_action_expand);
                break;
            case TYPE_SEPARATOR:
                final SectionViewHolder sepHolder = (SectionViewHolder) row.getTag(R.layout.pvr_section_row);
                final Rule rule = (Rule) mData.get(groupPosition);
                sepHolder.title.setText(rule.name);
                final Pvr pvr = Data.getInstance().getPvr();
                // With no Pvr loaded, every header box shows unchecked whatever the rule's
                // disabled flag says.
                if(pvr != null) {
                    sepHolder.recordSerial.setChecked(!rule.disabled);
                } else {
                    sepHolder.recordSerial.setChecked(false);
                }
                // The listener is reset on every bind because rows are recycled. On click, the box
                // already holds its new state. Checking it activates the rule. Unchecking it
                // deletes the rule if a Pvr was present when the row was bound; otherwise the box
                // is checked again. Results are ignored and failures are only logged, without
                // changing the box.
                sepHolder.recordSerial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(sepHolder.recordSerial.isChecked()) {
                            Api.getInstance(mContext).activateRule(rule)
                                    .subscribeOn(Schedulers.newThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(activatedRule ->
                                            { },
                                            throwable -> Timber.w(throwable, "cannot activate rule"));
                        } else {
                            if(pvr != null) {
                                Api.getInstance(mContext).deleteRule(rule.id)
                                        .subscribeOn(Schedulers.newThread())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(deleted -> {
                                                },
                                                throwable -> Timber.w(throwable, "cannot delete rule"));
                            } else {
                                sepHolder.recordSerial.setChecked(true);
                            }
                        }

                    }
                });
                break;
        }

        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View row = convertView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.pvr_row, parent, false);
            ChildHolder holder = new ChildHolder();
            holder.play = (Button)row.findViewById(R.id.pvr_play);
            holder.delete = (Button)row.findViewById(R.id.pvr_delete);
            row.setTag(holder);
        }

        final ChildHolder holder = (ChildHolder) row.getTag();
        final Record record = (Record)mData.get(groupPosition);
        // Play is shown only for enabled records whose start time is before Data's current time.
        holder.play.setVisibility(record.enabled && record.startTime.isBefore(Data.getInstance().getNow()) ? View.VISIBLE : View.GONE);
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Channel channel = Data.getInstance().getChannelById(record.channelId);
                // For a channel missing from Data, a Channel is built from the record's id, name
                // and DRM flag with Channel.Locked.NONE. It is stored in Data's channel map, so
                // later clicks find it there.
                if(channel == null) {
                    Timber.d("Record with unknown channel");
                    channel = new Channel(record.channelId, null, record.channelName, Channel.ChannelType.TV,
                            null, null, Channel.Locked.NONE, null, 0, 0, record.hasDrm, "cable");
                    Data.getInstance().getChannelIdToChannel().put(record.channelId, channel);
                }
                // An unlocked channel plays at once. A PIN-locked channel first needs a TimeShift
                // for the PIN dialog, taken from Data's cache or fetched. Any other lock value
                // does nothing.
                if(channel.locked == Channel.Locked.NONE) {
                    BusProvider.getInstance().post(new PlayPVREvent(record));
                } else if(channel.locked == Channel.Locked.PIN) {
                    TimeShift ts = Data.getInstance().getTimeShift(record);
                    if(ts == null) {
                        Api.getInstance(mContext).getTimeShift(record)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(timeShift ->
                                    showDialog(record, timeShift),
                                       throwable -> {
                                Timber.w(throwable, "cannot get timeshift");
                                // Only server error responses reach the user as a
                                // RecordTimeShiftMsgEvent; any other failure is just logged.
                                if (throwable instanceof ErrorResponseException) {
                                    BusProvider.getInstance().post(new RecordTimeShiftMsgEvent(throwable.getMessage()));
                                }
                            });
                    } else {
                        showDialog(record, ts);
                    }
                }
            }
        });
        // Label rules: enabled and started shows play; disabled and started shows unavailable; a
        // record that has not started shows scheduled either way.
        if(record.enabled) {
            holder.play.setText(mContext.getString(record.startTime.isBefore(Data.getInstance().getNow())
                    ? R.string.program_play : R.string.program_scheduled));
        } else {
            holder.play.setText(mContext.getString(record.startTime.isBefore(Data.getInstance().getNow())
                    ? R.string.program_unavailable : R.string.program_scheduled));
        }
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The delete request's result is ignored and mData is not changed here; a failure
                // is only logged.
                Api.getInstance(mContext).deleteRecord(record.recordId)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(deleted ->
                                {},
                                throwable -> Timber.w(throwable, "Cannot delete record"));
            }
        });

        return row;
    }

    /**
     * Only posts the event; whichever bus subscriber handles ShowPinDialogEvent shows the PIN
     * dialog.
     */
    final void showDialog(Record record, TimeShift timeShift) {
        BusProvider.getInstance().post(new ShowPinDialogEvent(record, timeShift));
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Scans mData with equals, so the position counts headers and matches groupPosition in
     * getGroupView. If several records match, the last one wins; if none match, the previous
     * position is kept. The highlight shows when rows are next bound.
     */
    public void setCurrentRecordPosition(Record record) {
        int i = 0;
        for(Object item : mData) {
            if(item instanceof Record && item.equals(record)) {
                mCurrentRecordPosition = i;
            }
            ++i;
        }
    }

    /**
     * Rebuilds mData through poulateData; mCurrentRecordPosition is kept and is read against the
     * new numbering.
     */
    public void setData(List<Record> records, List<Rule> rules) {
        poulateData(records, rules);
    }

    /**
     * Empties the groups and drops the highlight, so no row keeps the highlight when the list is
     * rebound.
     */
    public void clearData() {
        mData.clear();
        mCurrentRecordPosition = null;
    }

    /**
     * Views of a record group row, stored as the tag under the pvr_group_row layout id.
     */
    static class GroupViewHolder {
        TextView title;
        TextView detail;
        View leftLine;
        ImageView groupIndicator;
    }

    /**
     * Views of a rule header row; recordSerial shows and toggles whether the rule is active.
     */
    static class SectionViewHolder {
        TextView title;
        CheckBox recordSerial;
    }

    /**
     * Buttons of the child row, stored as the row's plain tag.
     */
    static class ChildHolder {
        Button play;
        Button delete;
    }
}
