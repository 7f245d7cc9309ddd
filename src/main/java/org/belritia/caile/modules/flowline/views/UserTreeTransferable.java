package org.belritia.caile.modules.flowline.views;

import java.awt.datatransfer.DataFlavor;

import org.belritia.caile.modules.flowline.util.DataFlavors;
import org.belritia.caile.modules.flowline.views.models.Node;

/**
 * A node of the user tree being dragged, under a flavor of its own so that the tree tells a move
 * from a drop out of the palette.
 */
class UserTreeTransferable extends SourceTransferable {
  static final DataFlavor DATA_FLAVOR =
      DataFlavors.newJvmLocalObjectDataFlavor(UserTreeTransferable.class);

  public UserTreeTransferable(Node node) {
    super(node, DATA_FLAVOR);
  }
}
