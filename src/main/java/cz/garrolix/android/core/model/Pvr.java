/*
 * Holds a user's recording state: records and rules as lists, plus maps from Program to Record and
 * from rule id to Rule for direct lookups. The Program-keyed lookups rely on Program equality by
 * eventId. A rule's enabled status is found by scanning the rules list.
 */
package cz.garrolix.android.core.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class Pvr {

    /**
     * Has no default value here, so isRecorded, isRuleEnabled, getRecordId and getRuleId need it
     * assigned before they run; getRuleById likewise needs ruleIdToRule.
     */
    public Map<Program, Record> programToRecord;
    public Map<String, Rule> ruleIdToRule;
    public List<Record> records = new ArrayList<>();
    public List<Rule> rules = new ArrayList<>();
    public int availableDuration;
	public int freeDuration;
	public int recordedDuration;

	public boolean isRecorded(Program program){
		return programToRecord.containsKey(program);
	}

    /**
     * Finds the program's record, then scans rules for the first one that Rule.equals treats as
     * equal to a Rule carrying only the record's ruleId. It returns the negation of that rule's
     * disabled flag, or false when there is no record or no match.
     */
    public boolean isRuleEnabled (Program program) {
        Timber.d("rule "+ program.eventId);
        boolean result = false;
        Record record = programToRecord.get(program);
        Timber.d("record " + record);
        if (record != null) {
            Rule fakeRule = new Rule();
            fakeRule.id = record.ruleId;
            Timber.d("fake rule id " + fakeRule.id);
            for (Rule trueRule : rules) {
                Timber.d("rule" + trueRule.id);
                if (fakeRule.equals(trueRule)) {
                    Timber.d("true rule" + !trueRule.disabled);
                    result = !trueRule.disabled;
                    break;
                }
            }
        }
        return result;
    }

	public String getRecordId(Program program){
		Record record = programToRecord.get(program);
		return record == null ? null : record.recordId;
	}

    public String getRuleId (Program program) {
        Record record = programToRecord.get(program);
        return record == null ? null : record.ruleId;
    }

    public Rule getRuleById (String ruleId) {
        return ruleIdToRule.get(ruleId);
    }

    /**
     * Scans the list in order and returns the first record whose recordId equals recId, or null
     * when none does.
     */
    public Record getRecordById (String recId) {
        Record foundRecord = null;
        for (Record record : records) {
            if (recId.equals(record.recordId)) {
                foundRecord = record;
                break;
            }
        }
        return foundRecord;
    }

    /**
     * Get channel title for rule.
     */
    public String getChannelTitle(Rule rule) {
        // Starts empty, so a rule with no matching record yields an empty title; otherwise the
        // first record with the rule's id supplies channelName.
        String channelTitle = "";
        for (Record record : this.records) {
            if (rule.id.equals(record.ruleId)) {
                channelTitle = record.channelName;
                break;
            }
        }
        return channelTitle;
    }


}
