/*
 * Transfer handler for the editor's palette lists. Dragging a palette entry wraps the selected
 * Node in a SourceTransferable and shows a text drag image. Dropping a tree node onto a palette
 * asks the delegate to remove that node from its parent. Drags are move-only, and canImport
 * accepts only data offered in UserTreeTransferable's flavor.
 */
package org.belritia.caile.modules.flowline.views;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

import org.belritia.caile.modules.flowline.views.models.Node;

/**
 * TransferHandler for getting data out of the palettes.
 */
class SourceTransferHandler extends TransferHandler {
    private static final long serialVersionUID = 1L;

    /**
     * Measured once in the constructor from a throwaway 1x1 image's graphics, the same kind of
     * context createTransferable later draws into.
     */
    private final int fontAscent;
    private final int fontHeight;
    private final EditorView.Delegate delegate;

    public SourceTransferHandler(EditorView.Delegate delegate) {
        this.delegate = delegate;

        Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = graphics.getFontMetrics();
        fontAscent = metrics.getAscent();
        fontHeight = metrics.getHeight();
        graphics.dispose();
    }

    @Override
    public boolean canImport(TransferSupport support) {
        if (support.isDataFlavorSupported(UserTreeTransferable.DATA_FLAVOR)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean importData(TransferSupport support) {
        if (!support.isDrop() && !canImport(support)) {
            return false;
        }
        Node node;
        try {
            node = (Node) support.getTransferable().getTransferData(
                    UserTreeTransferable.DATA_FLAVOR);
        } catch (UnsupportedFlavorException | IOException e) {
            return false;
        }
        // The palette list itself is not changed; the dragged tree node is removed through the
        // delegate, so dropping it on the palette deletes it from the tree.
        delegate.removeNodeFromParent(node);
        return true;
    }

    @Override
    public int getSourceActions(JComponent c) {
        return MOVE;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        @SuppressWarnings("unchecked")
        JList<Node> sourceList = (JList<Node>) c;
        Node selected = sourceList.getSelectedValue();

        // The image is one text line tall and 200 pixels wide, so longer labels are cut off at the
        // right edge.
        BufferedImage image = new BufferedImage(200, fontHeight,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.BLACK);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Putting the baseline at the font ascent keeps the top of the text inside the image.
        graphics.drawString(selected.toString(), 0, fontAscent);
        graphics.dispose();
        super.setDragImage(image);
        // Moves the image fontHeight + 3 pixels down from the drag point.
        super.setDragImageOffset(new Point(0, fontHeight + 3));

        return new SourceTransferable(selected);
    }
}
