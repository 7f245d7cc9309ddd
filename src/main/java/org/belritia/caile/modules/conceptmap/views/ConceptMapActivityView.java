/*
 * Builds the Swing panel for a concept-map activity and relays between the user, an embedded
 * JHotDraw map view and an injected Delegate. initComponents must run once before getComponent. It
 * creates the map view and a column of tool buttons, then fetches the Delegate last, and that
 * non-null delegate is what later calls check for. Button presses and map events such as
 * selection, moves and popups are passed on to the Delegate. The Delegate in turn drives the
 * display through the public methods, most of which pass their work to Swing.runOnEdt. The file
 * also opens concept and link dialogs, asks the user to confirm deletions, and renders the whole
 * drawing into a PNG file.
 */
package org.belritia.caile.modules.conceptmap.views;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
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

import org.jhotdraw.draw.Drawing;
import org.jhotdraw.draw.Figure;
import org.belritia.caile.SwingView;
import org.belritia.caile.modules.conceptmap.models.Concept;
import org.belritia.caile.modules.conceptmap.models.ConceptMap;
import org.belritia.caile.modules.conceptmap.models.Link;
import org.belritia.caile.modules.conceptmap.models.Point;
import org.belritia.caile.modules.conceptmap.views.jhotdraw.ConceptMapView;
import org.belritia.caile.modules.conceptmap.views.jhotdraw.SwingJhotdrawConceptMapView;
import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.ResourceLoader;
import org.belritia.util.Swing;

/**
 * Sits between the map view, which calls back through ConceptMapView.Delegate, and the activity's
 * own Delegate, which receives user intents and issues display commands.
 */
public class ConceptMapActivityView implements SwingView, ConceptMapView.Delegate {
  /**
   * Only read inside initComponents, so the Delegate is not built before the widgets it will drive
   * exist.
   */
  private final Provider<Delegate> delegateProvider;
  /**
   * Stays null until the final step of initComponents, so it doubles as the "initialized" flag
   * tested by initComponents and getComponent.
   */
  private Delegate delegate;
  /**
   * Null until initComponents, which means the dialog and message methods that use it as their
   * parent need initialization first.
   */
  private JPanel rootPanel;
  private SwingJhotdrawConceptMapView conceptMapView;
  private JScrollPane conceptMapScrollPane; // contains the concept map view

  /**
   * The three mode toggles are placed in one ButtonGroup, so selecting one deselects the others.
   */
  private JToggleButton selectModeButton;
  private JToggleButton addConceptButton;
  private JToggleButton addLinkButton;
  /**
   * Enabled state of the edit, delete and zoom buttons is set only by the Delegate through the
   * enable and disable methods further down.
   */
  private JButton editButton;
  private JButton deleteButton;
  private JButton zoomInButton;
  private JButton zoomOutButton;
  private JButton saveMapAsImageButton;
  /**
   * Shows the current zoom as a percentage, formatted the same way in initComponents and setScale.
   */
  private JLabel scaleLabel;

  /**
   * Each holds the most recently opened dialog of its kind, and the hide, submit and cancel
   * methods act on that instance; a new show call replaces the reference.
   */
  private ConceptEditDialog conceptEditDialog;
  private LinkEditDialog linkEditDialog;

  /**
   * Guice injects a Provider instead of the Delegate itself, so the Delegate is resolved lazily at
   * the end of initComponents.
   */
  @Inject
  public ConceptMapActivityView(Provider<Delegate> delegateProvider) {
    this.delegateProvider = delegateProvider;
    rootPanel = null;
  }

  /**
   * Requires the EDT; a second call returns early because delegate is then non-null, so the
   * widgets are never rebuilt.
   */
  @Override
  public void initComponents() {
    Swing.checkRunningOnEdt();
    if (delegate != null) {
      return;
    }

    // The map view is created with this object as its delegate, so its selection, move and popup
    // events come back through the ConceptMapView.Delegate methods below.
    conceptMapView = new SwingJhotdrawConceptMapView(this);
    conceptMapView.initComponents();

    // Every tool button gets the same compound border: a black line outside 7 pixels of vertical
    // and 12 of horizontal padding.
    selectModeButton = newIconToggleButton("select.png", "select mode");
    selectModeButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black),
                                                                  BorderFactory.createEmptyBorder(7, 12, 7, 12)));
    addConceptButton = newIconToggleButton("add_entity.png", "add a new concept");
    addConceptButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black),
                                                                  BorderFactory.createEmptyBorder(7, 12, 7, 12)));
    addLinkButton = newIconToggleButton("add_link.png", "add a new link");
    addLinkButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black),
                                                               BorderFactory.createEmptyBorder(7, 12, 7, 12)));
    editButton = newIconButton("edit.png", "edit the selected object");
    editButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black),
                                                            BorderFactory.createEmptyBorder(7, 12, 7, 12)));
    deleteButton = newIconButton("delete.png", "delete the selected object");
    deleteButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black),
                                                              BorderFactory.createEmptyBorder(7, 12, 7, 12)));
    saveMapAsImageButton = newIconButton("save_map_as_image.png", "save concept map as an image");
    saveMapAsImageButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black),
                                   BorderFactory.createEmptyBorder(7, 12, 7, 12)));
    zoomInButton = newIconButton("zoom_in.png", "zoom in on the concept map");
    zoomInButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black),
                                                              BorderFactory.createEmptyBorder(7, 12, 7, 12)));
    zoomOutButton = newIconButton("zoom_out.png", "zoom out on the concept map");
    zoomOutButton.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black),
                                                               BorderFactory.createEmptyBorder(7, 12, 7, 12)));
    scaleLabel = new JLabel();
    // Starts at 100 percent; "%3.0f%%" pads to three characters, so a scale of 0.5 later shows "
    // 50%".
    scaleLabel.setText(String.format("%3.0f%%", 100f));

    // The mode toggles switch the map view directly without going through the Delegate.
    selectModeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        conceptMapView.enterSelectMode();
      }
    });

    addConceptButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        conceptMapView.enterConceptAddMode();
      }
    });

    addLinkButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        conceptMapView.enterLinkAddMode();
      }
    });

    // These listeners dereference delegate when clicked; it is assigned at the end of
    // initComponents, before the panel can be shown.
    editButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        delegate.editSelectedRequested();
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
      public void actionPerformed(ActionEvent event) {
        delegate.saveMapAsImageRequested();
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

    // The ButtonGroup keeps exactly one mode toggle selected once one has been chosen.
    ButtonGroup modeGroup = new ButtonGroup();
    modeGroup.add(selectModeButton);
    modeGroup.add(addConceptButton);
    modeGroup.add(addLinkButton);

    rootPanel = new JPanel();
    rootPanel.setLayout(new BorderLayout());

    // Must follow creation of rootPanel, since refreshDisplay clears and fills it.
    refreshDisplay();

    // Assigned last, so getComponent only succeeds once every widget above exists.
    delegate = delegateProvider.get();
  }

  /**
   * Builds a fresh vertical button column and scroll pane on every call and puts them into
   * rootPanel, with the map in the center and the buttons at the east.
   */
  private void refreshDisplay() {
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
    buttonPanel.add(selectModeButton);
    buttonPanel.add(addConceptButton);
    buttonPanel.add(addLinkButton);
    // The 10-pixel struts split the column into groups for mode, edit and delete, image export,
    // and zoom.
    buttonPanel.add(Box.createVerticalStrut(10));
    buttonPanel.add(editButton);
    buttonPanel.add(deleteButton);
    buttonPanel.add(Box.createVerticalStrut(10));
    buttonPanel.add(saveMapAsImageButton);
    buttonPanel.add(Box.createVerticalStrut(10));
    buttonPanel.add(zoomInButton);
    buttonPanel.add(zoomOutButton);
    buttonPanel.add(scaleLabel);

    // Wrap the conceptMapView.getComponent() in a Scrollpane to enable scrolling.
    conceptMapScrollPane = new JScrollPane();
    conceptMapScrollPane.setViewportView(conceptMapView.getComponent());

    // Clearing first stops repeated calls from stacking duplicate children in the BorderLayout;
    // revalidate then recomputes the layout.
    rootPanel.removeAll();
    rootPanel.add(conceptMapScrollPane, BorderLayout.CENTER);
    rootPanel.add(buttonPanel, BorderLayout.EAST);
    rootPanel.revalidate();
  }

  /**
   * Loads the icon from the class path relative to this class, so icon files are resolved
   * alongside ConceptMapActivityView.
   */
  private JButton newIconButton(String iconResourceName, String toolTipText) {
    ResourceLoader loader = new ClassPathResourceLoader(ConceptMapActivityView.class);
    JButton newButton = new JButton(new ImageIcon(loader.getResourceUrl(iconResourceName)));
    newButton.setToolTipText(toolTipText);
    return newButton;
  }

  private JToggleButton newIconToggleButton(String iconResourceName, String toolTipText) {
    ResourceLoader loader = new ClassPathResourceLoader(ConceptMapActivityView.class);
    JToggleButton newButton = new JToggleButton(new ImageIcon(loader.getResourceUrl(iconResourceName)));
    newButton.setToolTipText(toolTipText);
    return newButton;
  }

  /**
   * Fails with IllegalStateException if called before initComponents has completed.
   */
  @Override
  public JComponent getComponent() {
    Swing.checkRunningOnEdt();
    Preconditions.checkState(delegate != null, "view has not yet been initialized");
    return rootPanel;
  }

  /**
   * This and the following display commands wrap the map-view call in a Runnable handed to
   * Swing.runOnEdt, whereas initComponents and getComponent check the thread instead.
   */
  public void addConceptHighlight(final Concept e, final Color c) {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        conceptMapView.highlightConcept(e, c);
      }
    });
  }

  public void clearConceptHighlight(final Concept e) {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        conceptMapView.clearConceptHighlight(e);
      }
    });
  }

  public void addLinkHighlight(final Link l, final Color c) {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        conceptMapView.highlightLink(l, c);
      }
    });
  }

  public void clearLinkHighlight(final Link l) {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        conceptMapView.clearLinkHighlight(l);
      }
    });
  }

  /**
   * Updates the map's scale and the label together; a scale of 1.25 shows "125%". revalidate then
   * lays rootPanel out again for the resized map.
   */
  public void setScale(final float scale) {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        conceptMapView.setScale(scale);
        scaleLabel.setText(String.format("%3.0f%%", 100f * scale));
        rootPanel.revalidate();
      }
    });
  }

  public void clearSelection() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        conceptMapView.clearSelection();
      }
    });
  }

  /**
   * setSelected does not fire the toggle's ActionListener, so the map view has to be switched
   * explicitly to keep the toggle and the actual mode in step.
   */
  public void enterSelectMode() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        selectModeButton.setSelected(true);
        conceptMapView.enterSelectMode();
      }
    });
  }

  public void enterConceptAddMode() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        addConceptButton.setSelected(true);
        conceptMapView.enterConceptAddMode();
      }
    });
  }

  public void enterLinkAddMode() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        addLinkButton.setSelected(true);
        conceptMapView.enterLinkAddMode();
      }
    });
  }

  /**
   * The dialog is built on the calling thread and stored in the field; only making it visible goes
   * through runOnEdt.
   */
  public void showConceptCreateDialog(
      Collection<Concept> entitiesOnMap) {
    conceptEditDialog = new ConceptEditDialog(rootPanel, this, entitiesOnMap);
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        conceptEditDialog.setVisible(true);
      }
    });
  }

  /**
   * Disposes whichever concept dialog was opened last, since create and edit share one field.
   */
  public void hideConceptCreateDialog() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        conceptEditDialog.dispose();
      }
    });
  }

  public void showConceptEditDialog(Collection<Concept> entitiesOnMap, Concept concept) {
    // Removes the edited concept from the caller's collection itself, so the dialog receives every
    // other concept on the map but not this one.
    entitiesOnMap.remove(concept);
    conceptEditDialog = new ConceptEditDialog(rootPanel, this, entitiesOnMap, concept);
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        conceptEditDialog.setVisible(true);
      }
    });
  }

  public void hideConceptEditDialog() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        conceptEditDialog.dispose();
      }
    });
  }

  /**
   * Creation uses the source and target constructor and editing uses the Link constructor; the
   * dialog's isCreating later tells the two apart.
   */
  public void showLinkCreateDialog(Concept source, Concept target) {
    linkEditDialog = new LinkEditDialog(rootPanel, this, source, target);
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        linkEditDialog.setVisible(true);
      }
    });
  }

  public void hideLinkCreateDialog() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        linkEditDialog.dispose();
      }
    });
  }

  public void showLinkEditDialog(Link link) {
    linkEditDialog = new LinkEditDialog(rootPanel, this, link);
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        linkEditDialog.setVisible(true);
      }
    });
  }

  public void hideLinkEditDialog() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        linkEditDialog.dispose();
      }
    });
  }

  /**
   * The popups are drawn by the map view; the chosen item comes back through the
   * *PopupItemSelected callbacks below.
   */
  public void showConceptPopup(final Concept concept,
      final List<ConceptMapView.PopupMenuItem> items) {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        conceptMapView.showConceptPopup(concept, items);
      }
    });
  }

  public void showLinkPopup(final Link link,
      final List<ConceptMapView.PopupMenuItem> items) {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        conceptMapView.showLinkPopup(link, items);
      }
    });
  }

  public void showDrawingPopup(final Point p,
      final List<ConceptMapView.PopupMenuItem> items) {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        conceptMapView.showDrawingPopup(p, items);
      }
    });
  }

  /**
   * The Delegate decides when edit and delete apply, presumably from the current selection, by
   * calling these enable and disable pairs.
   */
  public void enableEdit() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        editButton.setEnabled(true);
      }
    });
  }

  public void disableEdit() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        editButton.setEnabled(false);
      }
    });
  }

  public void enableDelete() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        deleteButton.setEnabled(true);
      }
    });
  }

  public void disableDelete() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        deleteButton.setEnabled(false);
      }
    });
  }

  ///// Methods related to ConceptEditDialog /////

  // will call appropriate listener method
  public void conceptEditDialogSubmitted(String conceptName) {
    // The dialog's own isCreating flag decides whether the create or the edit callback receives
    // the name.
    if (conceptEditDialog.isCreating()) {
      delegate.conceptCreateDialogSubmitted(conceptName);
    } else {
      delegate.conceptEditDialogSubmitted(conceptName);
    }
  }

  /**
   * Disposes the dialog and then returns to select mode, which also re-selects the select toggle,
   * so cancelling an add leaves no add mode active.
   */
  public void conceptEditDialogCancelled() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        conceptEditDialog.dispose();
      }
    });
    enterSelectMode();
  }

  ///// Methods related to LinkEditDialog /////

  // will call appropriate listener method
  public void linkEditDialogSubmitted(String label) {
    // Same dispatch as for concepts: isCreating picks linkCreateDialogSubmitted or
    // linkEditDialogSubmitted.
    if (linkEditDialog.isCreating()) {
      delegate.linkCreateDialogSubmitted(label);
    } else {
      delegate.linkEditDialogSubmitted(label);
    }
  }

  /**
   * Disposes the dialog and then switches back to select mode, as for a cancelled concept dialog.
   */
  public void linkEditDialogCancelled() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        linkEditDialog.dispose();
      }
    });
    enterSelectMode();
  }

  ///// User feedback /////

  /*
   * Method to facilitate user feedback.
   */
  public void displayMessage(String m) {
    // Shows a modal information dialog centered on rootPanel, on the calling thread without
    // runOnEdt.
    JOptionPane.showMessageDialog(rootPanel, m, "Information", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Lists every affected link as "n. source label target", numbered from 1 in the set's iteration
   * order, then asks for a yes, no or cancel answer.
   */
  public boolean requestDeleteConfirmation(Concept e, Set<Link> links) {
    String message = "If you delete " + e.getName() + ", the following links will also be removed:\n";
    int i = 1;
    for (Link link : links) {
      message += "\n" + Integer.toString(i++) + ". " + link.getSource().getName() + " " + link.getLabel() + " " + link.getTarget().getName();
    }
    // Exactly one link gets the singular question; any other count, including zero, gets the
    // plural one.
    if (links.size() == 1) {
      message += "\n\nAre you sure you want to delete this link?";
    } else {
      message += "\n\nAre you sure you want to delete these links?";
    }
    int response = JOptionPane.showConfirmDialog(rootPanel, message);
    // Only YES returns true; NO, CANCEL and closing the dialog all return false.
    if (response == JOptionPane.YES_OPTION) {
      return true;
    } else {
      return false;
    }
  }

  ///// Save map as image /////

  public void saveMapAsImage() {
    // The filter shows directories and names ending in ".png"; the dialog is parented on
    // rootPanel's root, cast to JFrame.
    JFileChooser fileChooser = new JFileChooser();
    FileFilter filter = new FileFilter() {
      @Override
      public boolean accept(File f) {
        return f.isDirectory() || f.getName().endsWith(".png");
      }

      @Override
      public String getDescription() {
        return "png image files";
      }
    };
    fileChooser.setFileFilter(filter);
    int returnVal = fileChooser.showSaveDialog((JFrame) SwingUtilities.getRoot(rootPanel));
    if(returnVal == JFileChooser.APPROVE_OPTION) {
      File file = fileChooser.getSelectedFile();
      // The check is case-sensitive, so "map" becomes "map.png" and "map.PNG" becomes
      // "map.PNG.png".
      if (!file.getAbsolutePath().endsWith(".png")) {
        file = new File(file.getAbsolutePath() + ".png");
      }
      try {
        // An IOException from writing is reported to the user in a dialog and not rethrown.
        drawMapToFile(conceptMapView.getDrawing(), file);
      } catch (IOException ioe) {
        JOptionPane.showMessageDialog(rootPanel, "Unable to save concept map image");
      }
    }
  }

  /**
   * Sizes the image from the union of all figure bounds. Figures at negative coordinates are
   * shifted to the origin while drawing and then shifted back, and the result is written as PNG.
   */
  protected static void drawMapToFile(Drawing drawing, File file) throws IOException {
    List<Figure> figures = drawing.getFiguresFrontToBack();
    // Sentinels for the bounding box; with no figures they remain, and the size arithmetic wraps
    // around to an 11 by 11 image with nothing drawn on it.
    int minX = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxY = Integer.MIN_VALUE;
    for (Figure f : figures) {
      Rectangle2D.Double rec = f.getBounds();
      // Bounds are floored on the minimum side and ceiled on the maximum side, so a figure
      // spanning x from 20.4 to 180.2 gives minX 20 and maxX 181.
      if ((int) Math.floor(rec.getMinX()) < minX) {
        minX = (int) Math.floor(rec.getMinX());
      }
      if ((int) Math.ceil(rec.getMaxX()) > maxX) {
        maxX = (int) Math.ceil(rec.getMaxX());
      }
      if ((int) Math.floor(rec.getMinY()) < minY) {
        minY = (int) Math.floor(rec.getMinY());
      }
      if ((int) Math.ceil(rec.getMaxY()) > maxY) {
        maxY = (int) Math.ceil(rec.getMaxY());
      }
    }
    
    // Adds 10 pixels to each dimension; in the 20 to 181 example the width is 161 + 10 = 171.
    BufferedImage capture = new BufferedImage(maxX - minX + 10, maxY - minY + 10, BufferedImage.TYPE_INT_ARGB);
    // Paints the drawing's canvas into the image with an untranslated Graphics before any figure
    // is drawn.
    drawing.drawCanvas((Graphics2D) capture.getGraphics());

    // A negative minimum gives a positive shift, so with minX -30 the figures move right by 30 and
    // start at 0; a non-negative minimum gives no shift.
    int xTrans = Math.min(0, minX) * -1;
    int yTrans = Math.min(0, minY) * -1;
    AffineTransform transform = AffineTransform.getTranslateInstance(xTrans, yTrans);
    // Each transform is bracketed by willChange and changed, the JHotDraw order for changing a
    // figure.
    for (Figure f : figures) {
      f.willChange();
      f.transform(transform);
      f.changed();
    }
    // Figures at positive coordinates stay where they are, so the image starts at their minimum.
    Graphics2D g = (Graphics2D) capture.getGraphics();
    // For minX 20 this shifts the Graphics left by 20, so the leftmost figure lands at pixel 0;
    // after a negative-side shift it translates by 0.
    g.translate(-Math.max(0, minX), -Math.max(0, minY));
    // Drawn from back to front, so the frontmost figures end up on top.
    for (int i = figures.size() - 1; i >= 0; i--) {
      figures.get(i).draw(g);
    }
    // Applies the opposite translation, so the figures in the live drawing return to their
    // original positions after capture.
    AffineTransform restore = AffineTransform.getTranslateInstance(-xTrans, -yTrans);
    for (Figure f : figures) {
      f.willChange();
      f.transform(restore);
      f.changed();
    }
    // Writes only after the figures are restored, so a write failure does not leave them shifted.
    ImageIO.write(capture, "png", file);
  }

  ///// Implementation required by ConceptMapView.Delegate /////

  @Override
  public void conceptSelected(UUID conceptId) {
    // These callbacks from the map view are forwarded to the Delegate with their arguments
    // unchanged.
    delegate.conceptSelected(conceptId);
  }

  @Override
  public void linkSelected(UUID causalLinkId) {
    delegate.linkSelected(causalLinkId);
  }

  @Override
  public void selectionCleared() {
    delegate.selectionCleared();
  }

  @Override
  public void conceptLocationSelected(Point center) {
    delegate.conceptLocationSelected(center);
  }

  /**
   * The two-ID overload carries a source and target concept pair, unlike the single-ID
   * linkSelected for an existing link; each goes to the Delegate overload of the same shape.
   */
  @Override
  public void linkSelected(UUID sourceConceptId, UUID targetConceptId) {
    delegate.linkSelected(sourceConceptId, targetConceptId);
  }

  @Override
  public void conceptPopupTriggered(UUID conceptId) {
    delegate.conceptPopupTriggered(conceptId);
  }

  @Override
  public void linkPopupTriggered(UUID causalLinkId) {
    delegate.linkPopupTriggered(causalLinkId);
  }

  @Override
  public void drawingPopupTriggered(Point point) {
    delegate.drawingPopupTriggered(point);
  }

  @Override
  public void conceptPopupItemSelected(UUID conceptId, String action) {
    delegate.conceptPopupItemSelected(conceptId, action);
  }

  @Override
  public void linkPopupItemSelected(UUID causalLinkId, String action) {
    delegate.linkPopupItemSelected(causalLinkId, action);
  }

  @Override
  public void drawingPopupItemSelected(String action) {
    delegate.drawingPopupItemSelected(action);
  }

  /**
   * Both maps are keyed by element ID and are passed straight through.
   */
  @Override
  public void mapElementsMoved(Map<UUID, Point> movedConcepts,
      Map<UUID, Point> movedCausalLinks) {
    delegate.mapElementsMoved(movedConcepts, movedCausalLinks);
  }

  /**
   * Replaces the model shown by the map view, on the EDT like the other display commands.
   */
  public void setConceptMap(final ConceptMap m) {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        conceptMapView.setConceptMap(m);
      }
    });
  }

  public void clearAllHighlights() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        conceptMapView.clearAllHighlights();
      }
    });
  }

  /**
   * The Delegate turns zoom buttons on and off, for example at its scale limits, while the zoom
   * clicks themselves only reach it through zoomInRequested and zoomOutRequested.
   */
  public void enableZoomIn() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        zoomInButton.setEnabled(true);
      }
    });
  }

  public void disableZoomIn() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        zoomInButton.setEnabled(false);
      }
    });
  }

  public void enableZoomOut() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        zoomOutButton.setEnabled(true);
      }
    });
  }

  public void disableZoomOut() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        zoomOutButton.setEnabled(false);
      }
    });
  }


  /**
   * Receiver of user intents from this view: button clicks, dialog submissions, selections, moves
   * and popup events. Implementations answer by calling this view's display methods.
   */
  public interface Delegate {
    public void selectModeRequested();
    public void conceptAddModeRequested();
    public void linkAddModeRequested();
    public void zoomInRequested();
    public void zoomOutRequested();
    public void saveMapAsImageRequested();
    public void conceptSelected(UUID conceptId);
    public void linkSelected(UUID causalLinkId);
    public void selectionCleared();
    public void mapElementsMoved(Map<UUID, Point> movedConcepts,
        Map<UUID, Point> movedCausalLinks);
    public void conceptLocationSelected(Point center);
    public void linkSelected(UUID sourceConceptId, UUID targetConceptId);
    public void editSelectedRequested();
    public void deleteSelectedRequested();
    public void conceptCreateDialogSubmitted(String conceptName);
    public void conceptEditDialogSubmitted(String conceptName);
    public void linkCreateDialogSubmitted(String label);
    public void linkEditDialogSubmitted(String label);
    public void conceptPopupTriggered(UUID conceptId);
    public void linkPopupTriggered(UUID causalLinkId);
    public void drawingPopupTriggered(Point point);
    public void conceptPopupItemSelected(UUID conceptId, String action);
    public void linkPopupItemSelected(UUID causalLinkId, String action);
    public void drawingPopupItemSelected(String action);
  }
}
