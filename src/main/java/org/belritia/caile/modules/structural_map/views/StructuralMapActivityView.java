package org.belritia.caile.modules.structural_map.views;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.xml.stream.XMLStreamException;

import org.jhotdraw.draw.Drawing;
import org.jhotdraw.draw.Figure;
import org.belritia.caile.SwingView;
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.caile.modules.structural_map.models.Entity;
import org.belritia.caile.modules.structural_map.models.PartOfLink;
import org.belritia.caile.modules.structural_map.models.Point;
import org.belritia.caile.modules.structural_map.models.SignalLink;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.caile.modules.structural_map.views.jhotdraw.JhotdrawStructuralMapView;
import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.ResourceLoader;
import org.belritia.util.Swing;

/**
 * This class is a Swing view for a structural map. It owns a toolbar of mode, delete, save and
 * zoom buttons beside a scrollable JhotdrawStructuralMapView. User actions and drawing callbacks
 * are forwarded to a Delegate, and the presenter drives display changes through the public
 * methods.
 */
public class StructuralMapActivityView implements SwingView, JhotdrawStructuralMapView.Delegate {


    /*
     * @Inject instructs Guice to use this constructor
     */
    @Inject
    public StructuralMapActivityView(Provider<Delegate> delegateProvider) {
        this.delegateProvider = delegateProvider;
        // root stays null until initComponents runs, so getComponent returns null before then.
        root = null;
    }


    /*
     * Builds the internal components
     */
    @Override
    public void initComponents() {

        // initComponents must run on the event dispatch thread, and the check enforces this before
        // any Swing component is created.
        Swing.checkRunningOnEdt();

        // The delegate is assigned only as the last step below, so it doubles as the "already
        // built" flag. A second call after a complete build returns here. A call that failed
        // partway rebuilds every component.
        if (delegate!=null) return;

        structuralMapView = new JhotdrawStructuralMapView(this);
        structuralMapView.initComponents();

        selectModeButton = newIconToggleButton("select.png", "select mode");
        // Each toolbar button gets a 1-pixel black outline around 7 pixels of padding at the top
        // and bottom and 12 at the sides.
        selectModeButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.black), BorderFactory.createEmptyBorder(7, 12, 7, 12)));

        addEntityButton = newIconToggleButton("add_entity.png", "add a new entity");
        addEntityButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.black), BorderFactory.createEmptyBorder(7, 12, 7, 12)));

        addLinkButton = newIconToggleButton("add_link.png", "add a link");
        addLinkButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.black), BorderFactory.createEmptyBorder(7, 12, 7, 12)));

        deleteButton = newIconButton("delete.png", "delete the selected object");
        deleteButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.black), BorderFactory.createEmptyBorder(7, 12, 7, 12)));

        saveMapAsImageButton = newIconButton("save_map_as_image.png", "save map as an image");
        saveMapAsImageButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.black), BorderFactory.createEmptyBorder(7, 12, 7, 12)));

        zoomInButton = newIconButton("zoom_in.png", "zoom in on the map");
        zoomInButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.black), BorderFactory.createEmptyBorder(7, 12, 7, 12)));

        zoomOutButton = newIconButton("zoom_out.png", "zoom out on the map");
        zoomOutButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.black), BorderFactory.createEmptyBorder(7, 12, 7, 12)));

        scaleLabel = new JLabel();
        // The width of 3 keeps the label steady as the scale changes. A scale of 1.0 shows "100%",
        // 0.5 shows " 50%", and 1.5 shows "150%".
        scaleLabel.setText(String.format("%3.0f%%", 100.0f));

        // Wire up the button actions
        selectModeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The delegate field is read at click time, not captured when the listener is
                // created, so this works even though the delegate is assigned after the listeners
                // are added.
                delegate.selectModeRequested();
            }
        });

        addEntityButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                delegate.entityAddModeRequested();
            }
        });

        addLinkButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                delegate.linkAddModeRequested();
            }
        });

        deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                delegate.deleteSelectedRequested();
            }
        });

        saveMapAsImageButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                delegate.saveMapRequested();
            }
        });

        zoomInButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                delegate.zoomInRequested();
            }
        });

        zoomOutButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                delegate.zoomOutRequested();
            }
        });

        // Only the three mode toggles are grouped, so at most one of select, add entity and add
        // link is shown as pressed. Delete, save and zoom are plain buttons and stay outside the
        // group.
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(selectModeButton);
        modeGroup.add(addEntityButton);
        modeGroup.add(addLinkButton);

        root = new JPanel();
        root.setLayout(new BorderLayout());
        // refreshDisplay needs root and every button to exist, so it must come after both are
        // created.
        refreshDisplay();

        // The delegate is fetched only after every component and root exist. The button listeners
        // read this field when clicked rather than capturing it, so they see the delegate from
        // here on. Until then, the delegate callbacks in this class would find it null.
        delegate = delegateProvider.get();
    }


    /*
     * Refreshes the entire display
     */
    private void refreshDisplay() {

        // Vertical panel for arranging the buttons on
        JPanel buttonPanel = new JPanel();
        // Vertically arrange the buttons
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));

        // Add the buttons
        buttonPanel.add(selectModeButton);
        buttonPanel.add(addEntityButton);
        buttonPanel.add(addLinkButton);

        // These 10-pixel gaps separate the mode group, delete, save, and zoom groups.
        buttonPanel.add(Box.createVerticalStrut(10));

        buttonPanel.add(deleteButton);

        buttonPanel.add(Box.createVerticalStrut(10));

        buttonPanel.add(saveMapAsImageButton);

        buttonPanel.add(Box.createVerticalStrut(10));

        buttonPanel.add(zoomInButton);
        buttonPanel.add(zoomOutButton);
        buttonPanel.add(scaleLabel);

        // Panel for the drawing view
        structuralMapScrollPane = new JScrollPane();

        // Speed up vertical scrolling
        structuralMapScrollPane.getVerticalScrollBar().setUnitIncrement(16);

        structuralMapScrollPane.setViewportView(structuralMapView.getComponent());

        // Remove all components
        root.removeAll();
        // Now re-add the ones we want
        root.add(structuralMapScrollPane, BorderLayout.CENTER);
        root.add(buttonPanel, BorderLayout.EAST);
        // The component tree is revalidated after changing root's children so that the new layout
        // takes effect.
        root.revalidate();
    }


    /*
     * Creates a new JButton with an image to display for the specified resource name and tool tip
     */
    private JButton newIconButton(String iconResourceName, String toolTipText) {

        // Create a resource loader relative to this class
        ResourceLoader loader = new ClassPathResourceLoader(StructuralMapActivityView.class);

        // Create a JButton with the specified image loaded from the specified resource
        JButton newButton = new JButton(new ImageIcon(loader.getResourceUrl(iconResourceName)));

        // Set the tool tip
        newButton.setToolTipText(toolTipText);

        return newButton;
    }


    /*
     * Similar to above, but returns a toggle button
     */
    private JToggleButton newIconToggleButton(String iconResourceName, String toolTipText) {

        // Create a resource loader relative to this class
        ResourceLoader loader = new ClassPathResourceLoader(StructuralMapActivityView.class);

        // Create a JToggleButton with the specified image loaded from the specified resource
        JToggleButton newButton = new JToggleButton(new ImageIcon(loader.getResourceUrl(iconResourceName)));

        // Set the tool tip
        newButton.setToolTipText(toolTipText);

        return newButton;
    }


    /*
     * Returns the JComponent that this view controls
     */
    @Override
    public JComponent getComponent() {
        Swing.checkRunningOnEdt();
        // This returns null if initComponents has not run yet.
        return root;
    }


    /*
     * Adds a highlight to an entity
     *
     * @param e the entity
     * @param c the color of the highlight
     */
    public void addEntityHighlight(final Entity e, final Color c) {
        // Callers may be on any thread. The drawing view is only touched inside the Runnable
        // passed to Swing.runOnEdt.
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                structuralMapView.highlightEntity(e, c);
            }
        });
    }


    /*
     * Clears the highlight on an entity
     *
     * @param e the entity
     */
    public void clearEntityHighlight(final Entity e) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                structuralMapView.clearEntityHighlight(e);
            }
        });
    }


    /*
     * Adds a highlight to a link
     *
     * @param l the link
     * @param c the color of the highlight
     */
    public void addPartOfLinkHighlight(final PartOfLink l, final Color c) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                structuralMapView.highlightPartOfLink(l, c);
            }
        });
    }


    /*
     * Adds a highlight to a link
     *
     * @param l the link
     * @param c the color of the highlight
     */
    public void addSignalLinkHighlight(final SignalLink l, final Color c) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                structuralMapView.highlightSignalLink(l, c);
            }
        });
    }


    /*
     * Clears the highlight on a link
     *
     * @param l the link
     */
    public void clearPartOfLinkHighlight(final PartOfLink l) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                structuralMapView.clearPartOfLinkHighlight(l);
            }
        });
    }


    /*
     * Clears the highlight on a link
     *
     * @param l the link
     */
    public void clearSignalLinkHighlight(final SignalLink l) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                structuralMapView.clearSignalLinkHighlight(l);
            }
        });
    }


    /*
     * Sets the scale of the drawing view
     *
     * @param scale the factor by which to scale the view
     */
    public void setScale(final float scale) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                structuralMapView.setScale(scale);
                // Update the scale label
                scaleLabel.setText(String.format("%3.0f%%", scale * 100));

                // The component tree is revalidated so that the scroll pane lays out again at the
                // new scale.
                root.revalidate();
            }
        });
    }


    /*
     * Clears the selection
     */
    public void clearSelection() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                structuralMapView.clearSelection();
            }
        });
    }


    /*
     * Locks the view from user input
     */
    public void lockView() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                // The structural map view can handle read only mode itself
                structuralMapView.enterReadOnlyMode();

                // Disable all the map controls
                selectModeButton.setEnabled(false);
                // Locking disables the mode, delete and save buttons but leaves the zoom buttons
                // as they are.
                addEntityButton.setEnabled(false);
                addLinkButton.setEnabled(false);
                deleteButton.setEnabled(false);
                saveMapAsImageButton.setEnabled(false);
            }
        });
    }


    /*
     * Unlocks the view for user input
     */
    public void unlockView() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                // Leave read only mode by returning to select mode
                structuralMapView.enterSelectMode();

                // Enable the map controls; deleteButton is left as it is
                selectModeButton.setEnabled(true);
                addEntityButton.setEnabled(true);
                addLinkButton.setEnabled(true);
                saveMapAsImageButton.setEnabled(true);

                // Clear any selection
                structuralMapView.clearSelection();
            }
        });
    }


    /*
     * Enters select mode
     */
    public void enterSelectMode() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                // AbstractButton.setSelected does not fire ActionEvents, so selecting the toggle
                // here does not call back into delegate.selectModeRequested. Because the button is
                // in a ButtonGroup, selecting it deselects the other two mode toggles.
                selectModeButton.setSelected(true);
                structuralMapView.enterSelectMode();
            }
        });
    }


    /*
     * Enters add entity mode
     */
    public void enterEntityAddMode() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                // Selecting this toggle deselects the other mode toggles and fires no action
                // listener, so the delegate is not notified again.
                addEntityButton.setSelected(true);
                structuralMapView.enterEntityAddMode();
            }
        });
    }


    /*
     * Enters add link mode
     */
    public void enterLinkAddMode() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                // Selecting this toggle deselects the other mode toggles and fires no action
                // listener, so the delegate is not notified again.
                addLinkButton.setSelected(true);
                structuralMapView.enterLinkAddMode();
            }
        });
    }


    /*
     * Enables adding an entity
     */
    public void enableAddEntity() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                addEntityButton.setEnabled(true);
            }
        });
    }


    /*
     * Disables adding an entity
     */
    public void disableAddEntity() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                addEntityButton.setEnabled(false);
            }
        });
    }


    /*
     * Enables adding a link
     */
    public void enableAddLink() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                addLinkButton.setEnabled(true);
            }
        });
    }


    /*
     * Disables adding a link
     */
    public void disableAddLink() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                addLinkButton.setEnabled(false);
            }
        });
    }


    /*
     * Enables deleting
     */
    public void enableDelete() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                deleteButton.setEnabled(true);
            }
        });
    }


    /*
     * Disables deleting
     */
    public void disableDelete() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                deleteButton.setEnabled(false);
            }
        });
    }


    /*
     * Shows a dialog for choosing a new entity name
     */
    public void showDropdownEntityCreateDialog(List<String> validNames) {
        // A new dialog is built on the calling thread each time and replaces the previous
        // reference. Only showing it is routed to the event dispatch thread.
        dropdownEntityAddDialog = new DropdownEntityAddDialog(root, this, validNames);
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                dropdownEntityAddDialog.setVisible(true);
            }
        });
    }


    /*
     * Hides the dialog for choosing a new entity name
     */
    public void hideDropdownEntityCreateDialog() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                // The hide call disposes whichever dialog was shown last. If the show method was
                // never called, this field is still null.
                dropdownEntityAddDialog.dispose();
            }
        });
    }

    /*
     * Shows a dialog for creating a new link
     *
     * @param source the source entity of the new link
     * @param target the target entity of the new link
     */
    public void showLinkAddDialog(Entity source, Entity target) {
        // A new dialog is built on the calling thread each time and replaces the previous
        // reference. Only showing it is routed to the event dispatch thread.
        linkAddDialog = new LinkAddDialog(root, this, source, target);
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                linkAddDialog.setVisible(true);
            }
        });
    }


    /*
     * Hides the dialog for creating a new link
     */
    public void hideLinkCreateDialog() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                // The hide call disposes whichever link dialog was shown last. If the show method
                // was never called, this field is still null.
                linkAddDialog.dispose();
            }
        });
    }


    /*
     * Shows a popup menu for an entity
     *
     * @param entity identifies the entity
     * @param items the items to display in the menu
     */
    public void showEntityPopup(final Entity entity, final List<JhotdrawStructuralMapView.PopupMenuItem> items) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                structuralMapView.showEntityPopup(entity, items);
            }
        });
    }


    /*
     * Shows a popup menu for a link
     *
     * @param link identifies the link
     * @param items the items to display in the menu
     */
    public void showPartOfLinkPopup(final PartOfLink link, final List<JhotdrawStructuralMapView.PopupMenuItem> items) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                structuralMapView.showPartOfLinkPopup(link, items);
            }
        });
    }


    /*
     * Shows a popup menu for a link
     *
     * @param link identifies the link
     * @param items the items to display in the menu
     */
    public void showSignalLinkPopup(final SignalLink link, final List<JhotdrawStructuralMapView.PopupMenuItem> items) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                structuralMapView.showSignalLinkPopup(link, items);
            }
        });
    }


    /*
     * Shows a popup menu for the canvas
     *
     * @param p identifies the point
     * @param items the items to display in the menu
     */
    public void showDrawingPopup(final Point p, final List<JhotdrawStructuralMapView.PopupMenuItem> items) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                structuralMapView.showDrawingPopup(p, items);
            }
        });
    }


    /*
     * Called when the entity create dialog has been submitted
     *
     * @param entityName the name of the entity to create
     */
    public void entityCreateDialogSubmitted(String entityName) {
        delegate.entityCreateDialogSubmitted(entityName);
    }


    /*
     * Called when the entity create dialog has been cancelled
     */
    public void entityCreateDialogCancelled() {
        delegate.entityCreateDialogCancelled();
    }


    /*
     * Called when a link create dialog has been submitted
     *
     * @param linkType the class of link to create
     */
    public void linkCreateDialogSubmitted(Class<? extends Link> linkType) {
        // Only PartOfLink and SignalLink are dispatched. Any other class, or null, returns without
        // calling the delegate, so the presenter hears neither a submit nor a cancel.
        if (PartOfLink.class.equals(linkType)) {
            delegate.partOfLinkCreateDialogSubmitted();
        } else if (SignalLink.class.equals(linkType)) {
            delegate.signalLinkCreateDialogSubmitted();
        }
    }


    /*
     * Called when a link create dialog has been cancelled
     */
    public void linkCreateDialogCancelled() {
        delegate.linkCreateDialogCancelled();
    }


    /*
     * Shows an information message
     *
     * @param m the message to display
     */
    public void displayMessage(String m) {
        // Unlike displayMessageDialog, this method shows the dialog directly on the calling thread
        // and parents it to root rather than to the top-level window.
        JOptionPane.showMessageDialog(root, m, "Information", JOptionPane.INFORMATION_MESSAGE);
    }


    /*
     * Requests the user to confirm the deletion of an entity
     *
     * @param e the entity to be deleted
     * @param links the links to also be deleted
     * @return true if the user confirmed
     */
    public boolean requestDeleteConfirmation(Entity e, Set<Link> links) {

        // The message lists every link to be removed, numbered from 1. Each line reads "source
        // label target", for example "1. A label B" and then "2. ...".
        String message = "If you delete " + e.getName() + ", the following links will also be removed:\n";

        int i = 1;
        for (Link link : links) {
            message += "\n" + Integer.toString(i++) + ". " + link.getSource().getName() +
                " " + link.getLabel() + " " + link.getTarget().getName();
        }

        // A single link gets singular wording. Any other count, including an empty set, gets the
        // plural question.
        if (links.size() == 1) {
            message += "\n\nAre you sure you want to delete this link?";
        } else {
            message += "\n\nAre you sure you want to delete these links?";
        }

        // The dialog offers yes, no and cancel. Only an explicit yes confirms the deletion. No,
        // cancel and closing the dialog all return false. The call blocks until the user answers.
        int response = JOptionPane.showConfirmDialog(root, message);
        if (response == JOptionPane.YES_OPTION) {
            return true;
        } else {
            return false;
        }
    }


    /*
     * Called when an entity is selected
     *
     * @param entityId the identifier of the entity that was selected
     */
    @Override
    public void entitySelected(UUID entityId) {
        delegate.entitySelected(entityId);
    }


    /*
     * Called when a link is selected
     *
     * @param partOfLinkId the identifier of the link that was selected
     */
    @Override
    public void partOfLinkSelected(UUID partOfLinkId) {
        delegate.partOfLinkSelected(partOfLinkId);
    }

    /*
     * Called when a link is selected
     *
     * @param signalLinkId the identifier of the link that was selected
     */
    @Override
    public void signalLinkSelected(UUID signalLinkId) {
        delegate.signalLinkSelected(signalLinkId);
    }


    /*
     * Called when the selection is cleared
     */
    @Override
    public void selectionCleared() {
        delegate.selectionCleared();
    }


    /*
     * Called when a location has been selected for an entity
     *
     * @param center the point that was selected for the entity
     */
    @Override
    public void entityLocationSelected(Point center) {
        delegate.entityLocationSelected(center);
    }


    /*
     * Called when a new link is requested
     *
     * @param sourceEntityId the source entity of the link
     * @param targetEntityId the target entity of the link
     */
    @Override
    public void newLinkRequested(UUID sourceEntityId, UUID targetEntityId) {
        delegate.newLinkRequested(sourceEntityId, targetEntityId);
    }


    /*
     * Called when a entity popup is triggered
     *
     * @param entityId identifies the entity
     */
    @Override
    public void entityPopupTriggered(UUID entityId) {
        delegate.entityPopupTriggered(entityId);
    }


    /*
     * Called when a link popup is triggered
     *
     * @param partOfLinkId identifies the link
     */
    @Override
    public void partOfLinkPopupTriggered(UUID partOfLinkId) {
        delegate.partOfLinkPopupTriggered(partOfLinkId);
    }


    /*
     * Called when a link popup is triggered
     *
     * @param signalLinkId identifies the link
     */
    @Override
    public void signalLinkPopupTriggered(UUID signalLinkId) {
        delegate.signalLinkPopupTriggered(signalLinkId);
    }


    /*
     * Called when a drawing popup is triggered
     *
     * @param point identifies the point that was right clicked
     */
    @Override
    public void drawingPopupTriggered(Point point) {
        delegate.drawingPopupTriggered(point);
    }


    /*
     * Called when a menu item is selected for an entity
     *
     * @param entityId identifies the entity
     * @param action the selected action
     */
    @Override
    public void entityPopupItemSelected(UUID entityId, String action) {
        delegate.entityPopupItemSelected(entityId, action);
    }


    /*
     * Called when a menu item is selected for a link
     *
     * @param partOfLinkId identifies the link
     * @param action the selected action
     */
    @Override
    public void partOfLinkPopupItemSelected(UUID partOfLinkId, String action) {
        delegate.partOfLinkPopupItemSelected(partOfLinkId, action);
    }


    /*
     * Called when a menu item is selected for a link
     *
     * @param signalLinkId identifies the link
     * @param action the selected action
     */
    @Override
    public void signalLinkPopupItemSelected(UUID signalLinkId, String action) {
        delegate.signalLinkPopupItemSelected(signalLinkId, action);
    }


    /*
     * Called when a menu item is selected for the canvas
     *
     * @param action the selected action
     */
    @Override
    public void drawingPopupItemSelected(String action) {
        delegate.drawingPopupItemSelected(action);
    }


    /*
     * Called when one or more map elements have been moved within the drawing
     *
     * @param movedEntities a map from entity id to new location
     * @param movedPartOfLinks a map from link id to new location of the label
     * @param movedSignalLinks a map from link id to new location of the label
     */
    @Override
    public void mapElementsMoved(Map<UUID, Point> movedEntities, Map<UUID, Point> movedPartOfLinks,
        Map<UUID, Point> movedSignalLinks) {

        delegate.mapElementsMoved(movedEntities, movedPartOfLinks, movedSignalLinks);
    }


    /*
     * Called when the user has requested to save the map as an image
     */
    public void saveMapAsImage() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                // Callers may be on any thread. The file chooser and rendering run inside the
                // Runnable handed to Swing.runOnEdt.
                doSaveMapAsImage();
            }
        });
    }


    /*
     * Asks for a file and saves the map to it as a png image
     */
    public void doSaveMapAsImage() {

        JFileChooser fileChooser = new JFileChooser();
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories pass so they can be browsed; files match names that end exactly in
                // ".png", case-sensitively.
                return f.isDirectory() || f.getName().endsWith(".png");
            }
            @Override
            public String getDescription() {
                return "png image files";
            }
        };
        fileChooser.setFileFilter(filter);

        // The cast requires root to sit inside a JFrame. SwingUtilities.getRoot returns the
        // topmost ancestor, and any other kind of top-level container fails the cast.
        int returnVal = fileChooser.showSaveDialog((JFrame)SwingUtilities.getRoot(root));
        if (returnVal==JFileChooser.APPROVE_OPTION) {
            // They didn't bail out so we can save the file
            File file = fileChooser.getSelectedFile();
            // The extension check is case-sensitive, so a chosen name of "map.PNG" is saved as
            // "map.PNG.png".
            if (!file.getAbsolutePath().endsWith(".png")) {
                // Make sure we have a .png extension
                file = new File(file.getAbsolutePath() + ".png");
            }

            Drawing drawing = structuralMapView.getDrawing();
            List<Figure> figures = drawing.getFiguresFrontToBack();

            // Size the image to the furthest extent of all figures
            int widthMax = 1;
            int heightMax = 1;
            for (Figure f: figures) {
                Rectangle2D.Double rec = f.getBounds();
                if ((int) Math.ceil(rec.getMaxX()) > widthMax) {
                    widthMax = (int) Math.ceil(rec.getMaxX());
                }
                if ((int) Math.ceil(rec.getMaxY()) > heightMax) {
                    heightMax = (int) Math.ceil(rec.getMaxY());
                }
            }
            BufferedImage capture = new BufferedImage(widthMax, heightMax, BufferedImage.TYPE_INT_ARGB);
            // Draw the background
            Graphics2D canvasGraphics = (Graphics2D)capture.getGraphics();
            drawing.drawCanvas(canvasGraphics);
            canvasGraphics.dispose();
            // Draw all the figures one by one to the created image, from back to front
            for (int i = figures.size() - 1; i >= 0; i--) {
                Graphics2D figureGraphics = (Graphics2D)capture.getGraphics();
                figures.get(i).draw(figureGraphics);
                figureGraphics.dispose();
            }

            // Now try to write it to disk
            try {
                ImageIO.write(capture, "png", file);
            } catch (IOException ioe) {
                // Any write failure is reduced to this generic message, and the exception is not
                // rethrown.
                JOptionPane.showMessageDialog(root, "Unable to save map image");
            }
        }
    }


    /*
     * Called when the user has requested to save the map as an xml document
     *
     * @param currentMap the map to save
     */
    public void saveMapAsXml(final StructuralMap currentMap) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                doSaveMapAsXml(currentMap);
            }
        });
    }


    /*
     * Asks for a file and saves the map to it as an xml document
     */
    private void doSaveMapAsXml(StructuralMap currentMap) {

        JFileChooser fileChooser = new JFileChooser();
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories pass so they can be browsed; files match names that end exactly in
                // ".xml", case-sensitively.
                return f.isDirectory() || f.getName().endsWith(".xml");
            }
            @Override
            public String getDescription() {
                return "XML files";
            }
        };
        fileChooser.setFileFilter(filter);

        int returnVal = fileChooser.showSaveDialog((JFrame)SwingUtilities.getRoot(root));
        if (returnVal==JFileChooser.APPROVE_OPTION) {
            // They didn't bail out so we can save the file
            File file = fileChooser.getSelectedFile();
            // The extension check is case-sensitive, so "map.XML" becomes "map.XML.xml".
            if (!file.getAbsolutePath().endsWith(".xml")) {
                // Make sure we have a .xml extension
                file = new File(file.getAbsolutePath() + ".xml");
            }

            try {
                FileWriter writer = new FileWriter(file);
                try {
                    currentMap.writeXml(writer);
                } finally {
                    writer.close();
                }
            } catch (IOException |  XMLStreamException e) {
                // Both I/O and XML stream failures produce the same generic message, and neither
                // exception is rethrown.
                JOptionPane.showMessageDialog(root, "Unable to save map");
            }
        }
    }


    /*
     * Sets the structural map to display
     *
     * @param m the structural map to display
     */
    public void setStructuralMap(final StructuralMap m) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                structuralMapView.setStructuralMap(m);
            }
        });
    }


    /*
     * Clears all highlights
     */
    public void clearAllHighlights() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                structuralMapView.clearAllHighlights();
            }
        });
    }


    /*
     * Enables the zoom in button
     */
    public void enableZoomIn() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                zoomInButton.setEnabled(true);
            }
        });
    }


    /*
     * Disables the zoom in button
     */
    public void disableZoomIn() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                zoomInButton.setEnabled(false);
            }
        });
    }


    /*
     * Enables the zoom out button
     */
    public void enableZoomOut() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                zoomOutButton.setEnabled(true);
            }
        });
    }


    /*
     * Disables the zoom out button
     */
    public void disableZoomOut() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                zoomOutButton.setEnabled(false);
            }
        });
    }


    /*
     * Displays a dialog with the provided message
     *
     * @param m the message to display
     */
    public void displayMessageDialog(final String m) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                // The dialog is parented to the window containing root. If root is not yet in a
                // window, the ancestor is null and JOptionPane falls back to its default frame.
                JOptionPane.showMessageDialog(root.getTopLevelAncestor(), m);
            }
        });
    }


    /*
     * The delegate for this view that the presenter must implement
     */
    public interface Delegate {

        /**
         * These toolbar requests are sent from the button action listeners with no arguments. The
         * view changes no mode or state itself, so the presenter must call back, for example
         * enterSelectMode.
         */
        public void selectModeRequested();
        public void entityAddModeRequested();
        public void linkAddModeRequested();
        public void deleteSelectedRequested();
        public void saveMapRequested();
        public void zoomInRequested();
        public void zoomOutRequested();

        public void entitySelected(UUID entityId);

        public void partOfLinkSelected(UUID linkId);

        public void signalLinkSelected(UUID linkId);

        public void selectionCleared();

        public void entityLocationSelected(Point center);

        public void newLinkRequested(UUID sourceEntityId, UUID targetEntityId);

        public void entityCreateDialogSubmitted(String name);

        public void entityCreateDialogCancelled();

        /**
         * The view resolves the link class chosen in the dialog, so the presenter gets a separate
         * callback for each link type instead of a Class argument.
         */
        public void partOfLinkCreateDialogSubmitted();

        public void signalLinkCreateDialogSubmitted();

        public void linkCreateDialogCancelled();

        public void entityPopupTriggered(UUID entityId);

        public void partOfLinkPopupTriggered(UUID partOfLinkId);

        public void signalLinkPopupTriggered(UUID signalLinkId);

        public void drawingPopupTriggered(Point point);

        public void entityPopupItemSelected(UUID entityId, String action);

        public void partOfLinkPopupItemSelected(UUID partOfLinkId, String action);

        public void signalLinkPopupItemSelected(UUID signalLinkId, String action);

        public void drawingPopupItemSelected(String action);

        /**
         * The three maps are keyed by element id and give each new location. For links, the
         * location is where the label now sits.
         */
        public void mapElementsMoved(Map<UUID, Point> movedEntities, Map<UUID, Point> movedPartOfLinks,
                Map<UUID, Point> movedSignalLinks);
    }

    /**
     * All of these components are created in initComponents and are null before it runs.
     */
    private JhotdrawStructuralMapView structuralMapView;
    /**
     * The delegate stays null until the end of initComponents and is also the sign that the build
     * has completed.
     */
    private Delegate delegate;
    private final Provider<Delegate> delegateProvider;

    private JToggleButton selectModeButton;
    private JToggleButton addEntityButton;
    private JToggleButton addLinkButton;
    private JButton deleteButton;
    private JButton zoomInButton;
    private JButton zoomOutButton;
    private JButton saveMapAsImageButton;
    private JPanel root;
    private JScrollPane structuralMapScrollPane;
    private JLabel scaleLabel;

    /**
     * These fields hold only the most recently shown dialog of each kind.
     */
    private DropdownEntityAddDialog dropdownEntityAddDialog;
    private LinkAddDialog linkAddDialog;
}
