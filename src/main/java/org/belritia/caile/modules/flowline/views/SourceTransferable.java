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

    public SourceTransferable(Node node) {
        this.node = node;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {DATA_FLAVOR};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DATA_FLAVOR.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return node;
    }
}
