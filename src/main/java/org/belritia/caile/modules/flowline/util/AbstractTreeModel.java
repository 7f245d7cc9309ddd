/*
 * Keeps tree-model listeners for subclasses, which implement TreeModel's data methods themselves.
 * Each of the four fire methods builds one TreeModelEvent and passes that same event to every
 * registered listener through one TreeModelListener callback. The methods differ only in that
 * callback.
 */
package org.belritia.caile.modules.flowline.util;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

/**
 * A TreeModel that keeps its listeners and notifies them. Subclasses supply the data methods and
 * call the fire methods after each change.
 */
public abstract class AbstractTreeModel implements TreeModel {
    /**
     * Listeners are stored under the TreeModelListener class key, and getListeners returns a new
     * array, so the fire loops iterate over a snapshot taken at the start of each fire.
     */
    private final EventListenerList listeners = new EventListenerList();

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        // EventListenerList does not check for duplicates, so adding a listener twice makes it
        // receive each event twice until it is removed twice.
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    private TreeModelListener[] getTreeModelListeners() {
        return listeners.getListeners(TreeModelListener.class);
    }

    protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices,
            Object[] children) {
        // One event object is shared by all listeners, and it is built even when no listener is
        // registered.
        TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
        for (TreeModelListener l : getTreeModelListeners()) {
            l.treeNodesChanged(e);
        }
    }

    protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices,
            Object[] children) {
        TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
        for (TreeModelListener l : getTreeModelListeners()) {
            l.treeNodesInserted(e);
        }
    }

    protected void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices,
            Object[] children) {
        TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
        for (TreeModelListener l : getTreeModelListeners()) {
            l.treeNodesRemoved(e);
        }
    }

    /**
     * Null childIndices and children mean the whole subtree below the path changed.
     */
    protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices,
            Object[] children) {
        // This event is sent through treeStructureChanged, so listeners treat the subtree below
        // the path as changed.
        TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
        for (TreeModelListener l : getTreeModelListeners()) {
            l.treeStructureChanged(e);
        }
    }
}
