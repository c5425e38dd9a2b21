/*
 * Base for timed domain entries that are grouped when they share a registrable-looking suffix and
 * occur within two minutes of each other. Root calls addIfPossible on each existing node of a
 * bucket. An accepted node becomes a child kept in ascending id order, and swap is called whenever
 * the new child's id is lower than this node's. Subclasses supply the time, id, domain and swap
 * behaviour.
 */
package com.calrilor.safernet.wr;

import com.calrilor.safernet.tools.Utils;

import java.util.LinkedList;
import java.util.List;

public abstract class Node {
    /**
     * Cached on first use by getSuffix, so a node's domain is assumed not to change afterwards.
     */
    private String suffix;

    public String getSuffix() {
        if (suffix == null) {
            suffix = suffixOf(getDomain());
        }
        return suffix;
    }

    /**
     * Child nodes, kept in ascending id order with no repeated ids.
     */
    public List<Node> elements = new LinkedList<>();

    /**
     * Walks labels from the right and stops after the first label longer than three characters.
     * For example, "mail.google.com" gives "com" and then "google.com", where the loop stops. If
     * the whole domain is consumed, the last two labels are used instead, so "a.b.co.uk" gives
     * "co.uk". A single label such as "localhost" is returned unchanged.
     */
    private String suffixOf(String domain) {
        String labels = "";
        String[] parts = domain.split("\\.");
        for (int i = parts.length - 1; i > -1; i--) {
            labels = parts[i] + "." + labels;
            if (parts[i].length() > 3) break;
        }
        String suffix = labels.substring(0, labels.lastIndexOf("."));
        if (suffix.equals(domain) && parts.length > 1) {
            suffix = parts[parts.length - 2] + "." + parts[parts.length - 1];
        }
        return suffix;
    }

    private void checkSwap(Node el) {
        if (getId() > el.getId()) {
            swap(el);
        }
    }

    /**
     * Inserts before the first child with a larger id, so ids [2, 7] plus 5 become [2, 5, 7]. An
     * equal id returns without adding, and no swap check is made in that case.
     */
    private void addToChildren(Node el) {
        int index = 0;
        for (Node c : elements) {
            if (c.getId() > el.getId()) {
                elements.add(index, el);
                checkSwap(el);
                return;
            }

            if (c.getId() == el.getId()) {
                return;
            }

            index++;
        }
        elements.add(el);
        checkSwap(el);
    }

    public boolean addIfPossible(Node el) throws Exception {
        boolean result = false;
        long meDate = this.getDateTime();
        long elDate = el.getDateTime();
        long timeDiff = elDate - meDate;

        String suffix = suffixOf(el.getDomain());
        if (suffix.equals("google.com")) {
            Utils.log("L: " + el.getDomain() + "," + el.getDateTimeAsString() + "," + el.getDateTime() + "<=>" + getDomain() + "," + getDateTimeAsString() + "," + getDateTime() + " = " + timeDiff);
        }


        // Only nodes within two minutes of each other are grouped
        if (Math.abs(timeDiff) <= 1000 * 60 * 2) {
            el.getDomain();
            // Compares the element's freshly computed suffix with this node's cached one; both
            // conditions must hold before the element is added and true is returned.
            if (suffix.equals(this.getSuffix())) {
                addToChildren(el);
                result = true;
            }
        }

        return result;
    }

    public abstract long getDateTime();

    public abstract String getDateTimeAsString();


    public abstract long getId();


    public abstract String getDomain();

    public abstract void swap(Node el);

}
