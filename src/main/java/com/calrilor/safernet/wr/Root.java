/*
 * Groups nodes into buckets by suffix and keeps the suffixes in the order they were first seen.
 * add offers a new node to each node already in its bucket, and the node is kept as a separate
 * entry only if none accepts it. fill and getNodes flatten every bucket into one list ordered by
 * descending id.
 */
package com.calrilor.safernet.wr;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Root<T extends Node> {
    /**
     * Bucket keys in first-seen order; rm's position is an index into this list.
     */
    public List<String> suffixes = new LinkedList<>();
    public Map<String, List<T>> nodes = new HashMap<>();

    public void rm(int position) {
        String suffix = suffixes.remove(position);
        nodes.remove(suffix);
    }

    /**
     * The first node in the bucket that accepts el as a child stops the search. If no node accepts
     * it, el is appended as a new top-level node of that bucket.
     */
    public void add(T el) throws Exception {
        String suffix = el.getSuffix();
        List<T> bucket = nodes.get(suffix);

        if (bucket != null) {
            boolean done;
            for (Node n : bucket) {
                done = n.addIfPossible(el);
                if (done) return;
            }
            bucket.add(el);
        } else {
            suffixes.add(suffix);
            bucket = new LinkedList<>();
            bucket.add(el);
            nodes.put(suffix, bucket);
        }
    }

    /**
     * Clears ds and refills it with the same descending-id order as getNodes; only top-level nodes
     * are listed, not their children.
     */
    public void fill(List<T> ds) {
        ds.clear();

        for (String s : suffixes) {
            List<T> bucket = nodes.get(s);
            for (T n : bucket) {
                int index = 0;
                boolean added = false;

                for (T r : ds) {
                    // Inserts before the first entry with a smaller id, so [5, 3] plus 4 gives [5,
                    // 4, 3]; equal ids land after existing ones.
                    if (r.getId() < n.getId()) {
                        ds.add(index, n);
                        added = true;
                        break;
                    }
                    index++;
                }

                if (!added) ds.add(n);

            }
        }
    }

    public List<T> getNodes() {
        List<T> ret = new LinkedList<>();

        for (String s : suffixes) {
            List<T> bucket = nodes.get(s);
            for (T n : bucket) {
                int index = 0;
                boolean added = false;

                for (T r : ret) {
                    if (r.getId() < n.getId()) {
                        ret.add(index, n);
                        added = true;
                        break;
                    }
                    index++;
                }

                if (!added) ret.add(n);

            }
        }

        return ret;
    }
}
