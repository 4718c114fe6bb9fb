package com.fenvofen.fenvofen;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EndlessScrollListenerTest {

    // Pages 1, 2, ... in order, each once, none while one is on its way, none after one added nothing
    @Test
    public void asksForEachNextPageOnceTheLastHasArrived() {
        final List<Integer> pages = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                pages.add(page);
            }
        };

        listener.onScroll(null, 0, 0, 0);      // page 0 on its way
        listener.onScroll(null, 0, 6, 12);     // page 0 arrived, far from the end
        listener.onScroll(null, 6, 6, 12);     // near the end: page 1
        listener.onScroll(null, 6, 6, 12);     // page 1 on its way
        listener.onScroll(null, 6, 6, 24);     // page 1 arrived, far from the end
        listener.onScroll(null, 18, 6, 24);    // near the end: page 2
        listener.onScroll(null, 18, 6, 24);    // page 2 added nothing
        listener.onScroll(null, 18, 6, 24);

        assertEquals(Arrays.asList(1, 2), pages);
    }
}
