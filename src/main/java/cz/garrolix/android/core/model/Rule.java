package cz.garrolix.android.core.model;

import org.joda.time.DateTime;

/**
 * Series recording rule. Equality and hash use only id, so a Rule holding just an id
 * matches the full rule (Pvr.isRuleEnabled relies on this).
 */
public class Rule {

    public String id;
    public String name;
    public String type;
    public DateTime beginning;
    public DateTime created;
    public boolean disabled;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Rule rule = (Rule) o;
        return id != null ? id.equals(rule.id) : rule.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Rule{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", disabled=" + disabled +
                '}';
    }
}
