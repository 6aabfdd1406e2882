package com.belmelio.epilepsyjournal.helper_classes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// A class to implement simple eventbus pattern
class ListenerList<L> {

    private List<L> listenerList = new ArrayList<>();

    public void add(L arg) {
        listenerList.add(arg);
    }

    public void fireEvent(FireHandler<L> fireHandler) {
        // Iterates over a copy, so listeners may add or remove during dispatch without a
        // ConcurrentModificationException. Listeners added this way are not called in this round.
        List<L> listenerList = new ArrayList<>(this.listenerList);
        Iterator<L> it = listenerList.iterator();
        while(it.hasNext()) {
            L l = it.next();
            fireHandler.fireEvent(l);
        }
    }

    /**
     * Returns the live list, so changes made by callers affect later events.
     */
    public List<L> getListenerList() {
        return listenerList;
    }

    public void remove(L arg) {
        listenerList.remove(arg);
    }

    /**
     * This will be called by ListenerList to dynamically fire event to everyone.
     */
    public interface FireHandler<L> {

        public void fireEvent(L l);
    }
}
