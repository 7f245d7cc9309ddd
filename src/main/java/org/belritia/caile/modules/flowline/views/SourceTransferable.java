/*
 * Wraps one tree node as a drag-and-drop payload offered under exactly one data flavor, by default
 * this class's own JVM-local flavor. A subclass passes a different flavor, so a drop target can
 * tell drag sources apart by flavor alone and still get the same node back.
 */
package org.belritia.caile.modules.flowline.views;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import org.belritia.caile.modules.flowline.util.DataFlavors;
import org.belritia.caile.modules.flowline.views.models.Node;

/**
 * A palette item being dragged. Within this JVM the node itself is handed over.
 */
class SourceTransferable implements Transferable {
    static final DataFlavor DATA_FLAVOR =
            DataFlavors.newJvmLocalObjectDataFlavor(SourceTransferable.class);

    private final Node node;
    private final DataFlavor flavor;

    public SourceTransferable(Node node) {
        this(node, DATA_FLAVOR);
    }

    /** For a node handed over under another flavor. */
    protected SourceTransferable(Node node, DataFlavor flavor) {
        this.node = node;
        this.flavor = flavor;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {flavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return this.flavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Any flavor other than the stored one is refused with the standard exception rather than
        // handing out the node.
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return node;
    }
}
