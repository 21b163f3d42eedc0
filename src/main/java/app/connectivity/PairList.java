/*
 * An ArrayList of name/value pairs holding values of any type; toStringPairs copies it in order
 * into a new list with each value turned into text.
 */
package app.connectivity;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class PairList extends ArrayList<Pair<String, Object>> {
    public void addPair(String name, Object value) {
        add(new Pair<>(name, value));
    }

    public List<Pair<String,String>> toStringPairs() {
        List<Pair<String,String>> list = new ArrayList<>(size());
        for (Pair<String,Object> pair : this) {
            // Each value must be non-null, since toString is called on it.
            list.add(new Pair<>(pair.first, pair.second.toString()));
        }
        return list;
    }
}
