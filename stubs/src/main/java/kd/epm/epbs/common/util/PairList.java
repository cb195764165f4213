// Stand-in for the maker's base-service module (kd.epm.epbs.common): an ordered list of pairs.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class PairList<A, B> {

    private final List<Pair<A, B>> list = new ArrayList<>();

    public void addPair(A a, B b) {
        list.add(Pair.onePair(a, b));
    }

    public void forEach(Consumer<Pair<A, B>> action) {
        list.forEach(action);
    }

    public int size() {
        return list.size();
    }

    public List<Pair<A, B>> toList() {
        return new ArrayList<>(list);
    }
}
