/*
 * Builds and runs the Swing screen for editing a causal map: a scrollable jhotdraw-based drawing
 * in the center and a vertical toolbar of mode, edit, delete, save and zoom buttons on the east
 * side. Button clicks, drawing gestures and dialog results become calls on a Delegate taken from
 * an injected Provider. The delegate drives the screen back through the public show, hide, enable,
 * disable, mode, scale and highlight methods, many of which post their widget work through
 * Swing.runOnEdt. initComponents must run on the event dispatch thread before the rest is used,
 * since until then the widgets, root and delegate are null. The drawing can also be saved as a PNG
 * image, and the map as XML, through file choosers.
 */
package org.belritia.caile.modules.causalmap.views;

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
import javax.xml.stream.XMLStreamException;

import org.jhotdraw.draw.Drawing;
import org.jhotdraw.draw.Figure;
import org.belritia.caile.SwingView;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.Point;
import org.belritia.caile.modules.causalmap.views.jhotdraw.CausalMapView;
import org.belritia.caile.modules.causalmap.views.jhotdraw.SwingJhotdrawCausalMapView;
import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.ResourceLoader;
import org.belritia.util.Swing;

/**
 * Acts as the drawing's CausalMapView.Delegate, so selections, moves and popup events from the
 * drawing arrive here and are passed on unchanged to this class's own Delegate.
 */
public class CausalMapActivityView implements SwingView, CausalMapView.Delegate
{
	/**
	 * Receives the user intents this screen raises, such as mode changes, dialog results,
	 * selections, moves and popup choices. The view itself only reports them and then waits to be
	 * told what to show.
	 */
	public interface Delegate
	{
		void selectModeRequested();

		void causalLinkEditDialogCancelled();

		void causalLinkCreateDialogCancelled();

		void saveMapRequested();
	
		void entityAddModeRequested();
	
		void linkAddModeRequested();
	
		void zoomInRequested();
		
		void zoomOutRequested();
	
		void entitySelected(UUID entityId);

		void causalLinkSelected(UUID causalLinkId);

		void selectionCleared();
		
		/**
		 * Both maps are keyed by element id and hold the new location of each entity or link that
		 * the drawing reports as moved.
		 */
		void mapElementsMoved(
				Map<UUID, org.belritia.caile.modules.causalmap.models.Point> movedEntities,
				Map<UUID, org.belritia.caile.modules.causalmap.models.Point> movedCausalLinks);

		void entityLocationSelected(org.belritia.caile.modules.causalmap.models.Point center);

		void linkSelected(UUID sourceEntityId, UUID targetEntityId);

		void editSelectedRequested();

		void deleteSelectedRequested();

		void entityCreateDialogSubmitted(String entityName);
		
		void entityEditDialogSubmitted(String entityName);

		void entityCreateDialogCancelled();

		void causalLinkCreateDialogSubmitted(String label, CausalLink.Sign sign);

		void causalLinkEditDialogSubmitted(String label, CausalLink.Sign sign);

		void entityPopupTriggered(UUID entityId);

		void causalLinkPopupTriggered(UUID causalLinkId);

		void drawingPopupTriggered(org.belritia.caile.modules.causalmap.models.Point location);

		void entityPopupItemSelected(UUID entityId, String item);

		void causalLinkPopupItemSelected(UUID causalLinkId, String item);

		void drawingPopupItemSelected(String item);
	}

	/**
	 * Null until the last step of initComponents, and used there as the marker that initialization
	 * already ran.
	 */
	private Delegate delegate;
	private JPanel root;

	/**
	 * Asked for its delegate only once, at the end of initComponents, not in the constructor.
	 */
	private final Provider<Delegate> delegateProvider;

	/**
	 * The drawing surface: it takes the map, mode, scale and highlights from this class and
	 * reports user gestures back through it.
	 */
	private SwingJhotdrawCausalMapView causalMapView;
	private JScrollPane causalMapScrollPane;

	/**
	 * These three toggle buttons share one ButtonGroup in initComponents, so selecting one mode
	 * deselects the other two.
	 */
	private JToggleButton selectModeButton;
	private JToggleButton addEntityButton;
	private JToggleButton addCausalLinkButton;
	private JButton editButton;
	private JButton deleteButton;
	private JButton zoomInButton;
	private JButton zoomOutButton;
	private JButton saveMapAsImageButton;
	
	private JLabel scaleLabel;

	/**
	 * Each field holds the most recently built dialog of its kind; the submit and cancel handlers
	 * read them to tell a create from an edit.
	 */
	private DropdownEntityEditDialog dropdownEntityEditDialog;
	private TextfieldEntityEditDialog textfieldEntityEditDialog;
	private CausalLinkEditDialog causalLinkEditDialog;

	@Inject
	public CausalMapActivityView(Provider<Delegate> delegateProvider)
	{
		this.delegateProvider = delegateProvider;

		// getComponent returns this null until initComponents has built the panel.
		root = null;
	}

	public void initComponents()
	{
		Swing.checkRunningOnEdt();

		// A second call returns here without rebuilding anything, because the delegate is assigned
		// only after all widgets exist.
		if(delegate != null)
		{	
			return;
		}

		causalMapView = new SwingJhotdrawCausalMapView(this);
		causalMapView.initComponents();

		// Each toolbar button gets a black outline with 7 pixels of padding above and below and 12
		// at the sides.
		selectModeButton = newIconToggleButton("select.png", "select mode");
		selectModeButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.black),
				BorderFactory.createEmptyBorder(7, 12, 7, 12)));
		
		addEntityButton = newIconToggleButton("add_entity.png", "add a new entity");
		addEntityButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.black),
				BorderFactory.createEmptyBorder(7, 12, 7, 12)));
		
		addCausalLinkButton = newIconToggleButton("add_causal_link.png", "add a causal link");
		addCausalLinkButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.black),
				BorderFactory.createEmptyBorder(7, 12, 7, 12)));

		editButton = newIconButton("edit.png", "edit the selected object");
		editButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.black),
				BorderFactory.createEmptyBorder(7, 12, 7, 12)));

		deleteButton = newIconButton("delete.png", "delete the selected object");
		deleteButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.black),
				BorderFactory.createEmptyBorder(7, 12, 7, 12)));

		saveMapAsImageButton = newIconButton(
				"save_map_as_image.png", "save causal map as an image");
		saveMapAsImageButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.black),
				BorderFactory.createEmptyBorder(7, 12, 7, 12)));

		zoomInButton = newIconButton("zoom_in.png", "zoom in on the causal map");
		zoomInButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.black),
				BorderFactory.createEmptyBorder(7, 12, 7, 12)));

		zoomOutButton = newIconButton("zoom_out.png", "zoom out on the causal map");
		zoomOutButton.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.black),
				BorderFactory.createEmptyBorder(7, 12, 7, 12)));
		
		scaleLabel = new JLabel();
		// Starts at 100%, the unscaled drawing; setScale rewrites it with the same format.
		scaleLabel.setText(String.format("%3.0f%%", 1.0f * 100));

		// The listeners read the delegate field at click time, not now, so they reach the delegate
		// assigned at the end of this method.
		selectModeButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				delegate.selectModeRequested();
			}
		});

		addEntityButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				delegate.entityAddModeRequested();
			}
		});

		addCausalLinkButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				delegate.linkAddModeRequested();
			}
		});

		editButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				delegate.editSelectedRequested();
			}
		});

		deleteButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				delegate.deleteSelectedRequested();
			}
		});

		saveMapAsImageButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				delegate.saveMapRequested();
			}
		});
		
		zoomInButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				delegate.zoomInRequested();
			}
		});
		
		zoomOutButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				delegate.zoomOutRequested();
			}
		});

		ButtonGroup modeGroup = new ButtonGroup();
		modeGroup.add(selectModeButton);
		modeGroup.add(addEntityButton);
		modeGroup.add(addCausalLinkButton);

		root = new JPanel();
		root.setLayout(new BorderLayout());
		// Needs root created just above, and needs every button, the label and the drawing built
		// first, since it adds them to new panels.
		refreshDisplay();

		delegate = delegateProvider.get();
	}

	/**
	 * Builds a fresh toolbar and scroll pane each call; removeAll first keeps repeated calls from
	 * stacking old panels in root, and revalidate makes Swing lay out the new children.
	 */
	private void refreshDisplay()
	{
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
		buttonPanel.add(selectModeButton);
		buttonPanel.add(addEntityButton);
		buttonPanel.add(addCausalLinkButton);
		buttonPanel.add(Box.createVerticalStrut(10));
		buttonPanel.add(editButton);
		buttonPanel.add(deleteButton);
		buttonPanel.add(Box.createVerticalStrut(10));
		buttonPanel.add(saveMapAsImageButton);
		buttonPanel.add(Box.createVerticalStrut(10));
		buttonPanel.add(zoomInButton);
		buttonPanel.add(zoomOutButton);
		buttonPanel.add(scaleLabel);
		
		causalMapScrollPane = new JScrollPane();
		// Scrolling moves 16 pixels per step instead of Swing's default of one pixel.
		causalMapScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		causalMapScrollPane.setViewportView(causalMapView.getComponent());

		root.removeAll();
		root.add(causalMapScrollPane, BorderLayout.CENTER);
		root.add(buttonPanel, BorderLayout.EAST);
		root.revalidate();
	}

	/**
	 * Loads the icon from the class path through a ClassPathResourceLoader tied to this class, so
	 * the name is resolved relative to it.
	 */
	private JButton newIconButton(String iconResourceName, String toolTipText)
	{
		ResourceLoader loader = new ClassPathResourceLoader(CausalMapActivityView.class);
		JButton newButton = new JButton(new ImageIcon(
				loader.getResourceUrl(iconResourceName)));
		newButton.setToolTipText(toolTipText);
		return newButton;
	}

	private JToggleButton newIconToggleButton(String iconResourceName, String toolTipText)
	{
		ResourceLoader loader = new ClassPathResourceLoader(CausalMapActivityView.class);
		JToggleButton newButton = new JToggleButton(new ImageIcon(
				loader.getResourceUrl(iconResourceName)));
		newButton.setToolTipText(toolTipText);
		return newButton;
	}

	@Override
	public JComponent getComponent()
	{
		Swing.checkRunningOnEdt();

		return root;
	}

	/**
	 * The highlight methods pass straight to the drawing; only the drawing keeps track of which
	 * entities and links are highlighted.
	 */
	public void addEntityHighlight(final Entity e, final Color c)
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				CausalMapActivityView.this.causalMapView.highlightEntity(e, c);
			}
		});
	}

	public void clearEntityHighlight(final Entity e)
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				CausalMapActivityView.this.causalMapView.clearEntityHighlight(e);
			}
		});
	}

	public void addCausalLinkHighlight(final CausalLink l, final Color c)
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				CausalMapActivityView.this.causalMapView.highlightCausalLink(l, c);
			}
		});
	}

	public void clearCausalLinkHighlight(final CausalLink l)
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				CausalMapActivityView.this.causalMapView.clearCausalLinkHighlight(l);
			}
		});
	}
	
	/**
	 * The label shows the scale as a whole percent padded to three characters: 1.5 gives "150%",
	 * 0.5 gives " 50%". revalidate lets the scroll pane pick up the drawing's new size.
	 */
	public void setScale(final float scale)
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				CausalMapActivityView.this.causalMapView.setScale(scale);
				CausalMapActivityView.this.scaleLabel.setText(String.format("%3.0f%%", scale * 100));
				CausalMapActivityView.this.root.revalidate();
			}
		});
	}
	
	public void clearSelection()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				CausalMapActivityView.this.causalMapView.clearSelection();
			}
		});
	}

	/**
	 * Zoom buttons are left as they are, so zooming stays possible while the drawing is read-only.
	 */
	public void lockView()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				CausalMapActivityView.this.causalMapView.enterReadOnlyMode();

				selectModeButton.setEnabled(false);
				addEntityButton.setEnabled(false);
				addCausalLinkButton.setEnabled(false);
				editButton.setEnabled(false);
				deleteButton.setEnabled(false);
				saveMapAsImageButton.setEnabled(false);
			}
		});
	}

	/**
	 * Edit and delete are not re-enabled here; they stay disabled until enableEdit or
	 * enableDelete, and clearing the selection leaves nothing for them to act on.
	 */
	public void unlockView()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				CausalMapActivityView.this.causalMapView.enterSelectMode();

				selectModeButton.setEnabled(true);
				addEntityButton.setEnabled(true);
				addCausalLinkButton.setEnabled(true);
				saveMapAsImageButton.setEnabled(true);

				CausalMapActivityView.this.causalMapView.clearSelection();
			}
		});
	}

	/**
	 * setSelected on a toggle button does not fire its ActionListener, so showing the mode here
	 * does not echo a selectModeRequested call back to the delegate; the same holds for the other
	 * two mode methods.
	 */
	public void enterSelectMode()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				selectModeButton.setSelected(true);
				CausalMapActivityView.this.causalMapView.enterSelectMode();
			}
		});
	}

	public void enterEntityAddMode()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				addEntityButton.setSelected(true);
				CausalMapActivityView.this.causalMapView.enterEntityAddMode();
			}
		});
	}

	public void enterLinkAddMode()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				addCausalLinkButton.setSelected(true);
				CausalMapActivityView.this.causalMapView.enterLinkAddMode();
			}
		});
	}

	/**
	 * These enable and disable methods each touch a single button and leave the mode selection
	 * alone.
	 */
	public void enableAddEntity()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				addEntityButton.setEnabled(true);
			}
		});
	}
	
	public void disableAddEntity()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				addEntityButton.setEnabled(false);
			}
		});
	}

	public void enableAddLink()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				addCausalLinkButton.setEnabled(true);
			}
		});
	}

	public void disableAddLink()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				addCausalLinkButton.setEnabled(false);
			}
		});
	}

	public void enableEdit()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				editButton.setEnabled(true);
			}
		});
	}

	public void disableEdit()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				editButton.setEnabled(false);
			}
		});
	}

	public void enableDelete()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				deleteButton.setEnabled(true);
			}
		});
	}

	public void disableDelete()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				deleteButton.setEnabled(false);
			}
		});
	}

	/**
	 * The dialog is built on the calling thread and only made visible through Swing.runOnEdt. The
	 * textfield dialog field is left as it was.
	 */
	public void showDropdownEntityCreateDialog(List<String> validNames)
	{
		dropdownEntityEditDialog = new DropdownEntityEditDialog(root, this, validNames);

		Swing.runOnEdt(new Runnable() {
			public void run() {
				dropdownEntityEditDialog.setVisible(true);
			}
		});
	}
	
	public void showTextfieldEntityCreateDialog(List<Entity> entitiesOnMap)
	{
		textfieldEntityEditDialog = new TextfieldEntityEditDialog(root, this, entitiesOnMap);

		Swing.runOnEdt(new Runnable() {
			public void run() {
				textfieldEntityEditDialog.setVisible(true);
			}
		});
	}

	public void showTextfieldEntityEditDialog(Collection<Entity> entitiesOnMap, 
			Entity entity)
	{
		// Removes the entity from the collection the caller passed, so the dialog gets only the
		// other entities and the caller's collection is changed.
		entitiesOnMap.remove(entity);
		// Clearing the dropdown dialog makes entityEditDialogSubmitted route the next submit by
		// the text field dialog's own create or edit flag.
		dropdownEntityEditDialog = null;
		textfieldEntityEditDialog = new TextfieldEntityEditDialog(
				root, this, entitiesOnMap, entity);

		Swing.runOnEdt(new Runnable() {
			public void run() {
				textfieldEntityEditDialog.setVisible(true);
			}
		});
	}

	/**
	 * Disposes whatever dialog the field holds at the time the posted task runs.
	 */
	public void hideDropdownEntityCreateDialog()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				dropdownEntityEditDialog.dispose();
			}
		});
	}
	
	public void hideTextfieldEntityCreateDialog()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				textfieldEntityEditDialog.dispose();
			}
		});
	}

	/**
	 * Create and edit share one field, so the latest show call decides how the next submit or
	 * cancel is routed.
	 */
	public void showCausalLinkCreateDialog(Entity source, Entity target)
	{
		causalLinkEditDialog = new CausalLinkEditDialog(root, this, source, target);

		Swing.runOnEdt(new Runnable() {
			public void run() {
				causalLinkEditDialog.setVisible(true);
			}
		});
	}

	public void hideCausalLinkCreateDialog()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				causalLinkEditDialog.dispose();
			}
		});
	}

	public void showCausalLinkEditDialog(CausalLink link)
	{
		causalLinkEditDialog = new CausalLinkEditDialog(root, this, link);

		Swing.runOnEdt(new Runnable() {
			public void run() {
				causalLinkEditDialog.setVisible(true);
			}
		});
	}

	public void hideCausalLinkEditDialog()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				causalLinkEditDialog.dispose();
			}
		});
	}

	public void showEntityPopup(final Entity entity, 
			final List<CausalMapView.PopupMenuItem> items)
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				CausalMapActivityView.this.causalMapView.showEntityPopup(entity, items);
			}
		});
	}

	public void showCausalLinkPopup(final CausalLink link,
			final List<CausalMapView.PopupMenuItem> items)
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				CausalMapActivityView.this.causalMapView.showCausalLinkPopup(link, items);
			}
		});
	}

	public void showDrawingPopup(final Point p,
			final List<CausalMapView.PopupMenuItem> items)
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				CausalMapActivityView.this.causalMapView.showDrawingPopup(p, items);
			}
		});
	}

	public void entityEditDialogSubmitted(String entityName)
	{
		// Only showDropdownEntityCreateDialog builds the dropdown dialog, and
		// showTextfieldEntityEditDialog clears it, so its presence means a create submit. It is
		// checked before the text field dialog. With neither dialog built, the submit is dropped.
		if(dropdownEntityEditDialog != null)
		{
			delegate.entityCreateDialogSubmitted(entityName);
		}
		else if(textfieldEntityEditDialog != null)
		{
			if(textfieldEntityEditDialog.isCreating())
			{
				delegate.entityCreateDialogSubmitted(entityName);
			}
			else
			{
				delegate.entityEditDialogSubmitted(entityName);
			}
		}
	}

	public void entityEditDialogCancelled()
	{
		delegate.entityCreateDialogCancelled();
	}
	
	/**
	 * Asks the most recently built link dialog whether it was opened for creating or for editing,
	 * and sends the matching delegate call.
	 */
	public void causalLinkEditDialogSubmitted(String label, CausalLink.Sign sign)
	{
		if(causalLinkEditDialog.isCreating())
		{
			delegate.causalLinkCreateDialogSubmitted(label, sign);
		}
		else
		{
			delegate.causalLinkEditDialogSubmitted(label, sign);
		}
	}

	public void causalLinkEditDialogCancelled()
	{
		if(causalLinkEditDialog.isCreating())
		{
			delegate.causalLinkCreateDialogCancelled();
		}
		else
		{
			delegate.causalLinkEditDialogCancelled();
		}
	}

	/**
	 * Runs on the calling thread, without runOnEdt, and blocks that thread until the message is
	 * dismissed.
	 */
	public void displayMessage(String m)
	{
		JOptionPane.showMessageDialog(root, m, "Information",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Builds a numbered list of the links, one per line as source name, label, sign string in
	 * parentheses, then target name. A set of one link gets the singular question; any other size,
	 * zero included, gets the plural.
	 */
	public boolean requestDeleteConfirmation(Entity e, Set<CausalLink> links)
	{
		String message = "If you delete " + e.getName() + ", the following links will also be removed:\n";
		
		int i = 1;
		for(CausalLink link : links)
		{
			message += "\n" + Integer.toString(i++) + ". " + 
					link.getSource().getName() + " " + link.getLabel() + 
					" (" + link.getSign().toSignString() + ") " + 
					link.getTarget().getName();
		}
		
		if(links.size() == 1)
		{
			message += "\n\nAre you sure you want to delete this link?";
		}
		else
		{
			message += "\n\nAre you sure you want to delete these links?";
		}
		
		// With no option type given, Swing shows Yes, No and Cancel buttons.
		int response = JOptionPane.showConfirmDialog(root, message);
		
		// OK_OPTION has the same value as YES_OPTION, so only Yes returns true; No, Cancel or
		// closing the dialog all return false.
		if(response == JOptionPane.OK_OPTION)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Each CausalMapView.Delegate callback below forwards its arguments unchanged to this view's
	 * delegate.
	 */
	@Override
	public void entitySelected(UUID entityId)
	{
		delegate.entitySelected(entityId);
	}

	@Override
	public void causalLinkSelected(UUID causalLinkId)
	{
		delegate.causalLinkSelected(causalLinkId);
	}

	@Override
	public void selectionCleared()
	{
		delegate.selectionCleared();
	}

	@Override
	public void entityLocationSelected(
			org.belritia.caile.modules.causalmap.models.Point center)
	{
		delegate.entityLocationSelected(center);
	}

	@Override
	public void linkSelected(UUID sourceEntityId, UUID targetEntityId)
	{
		delegate.linkSelected(sourceEntityId, targetEntityId);
	}

	@Override
	public void entityPopupTriggered(UUID entityId)
	{
		delegate.entityPopupTriggered(entityId);
	}

	@Override
	public void causalLinkPopupTriggered(UUID causalLinkId)
	{
		delegate.causalLinkPopupTriggered(causalLinkId);
	}

	@Override
	public void drawingPopupTriggered(
			org.belritia.caile.modules.causalmap.models.Point location)
	{
		delegate.drawingPopupTriggered(location);
	}

	@Override
	public void entityPopupItemSelected(UUID entityId, String item)
	{
		delegate.entityPopupItemSelected(entityId, item);
	}

	@Override
	public void causalLinkPopupItemSelected(UUID causalLinkId, String item)
	{
		delegate.causalLinkPopupItemSelected(causalLinkId, item);
	}

	@Override
	public void drawingPopupItemSelected(String item)
	{
		delegate.drawingPopupItemSelected(item);
	}

	@Override
	public void mapElementsMoved(
			Map<UUID, org.belritia.caile.modules.causalmap.models.Point> movedEntities, 
			Map<UUID, org.belritia.caile.modules.causalmap.models.Point> movedCausalLinks)
	{
		delegate.mapElementsMoved(movedEntities, movedCausalLinks);
	}
	
	/**
	 * Posts the whole save, file chooser included, through Swing.runOnEdt; doSaveMapAsImage itself
	 * assumes it runs on the event dispatch thread.
	 */
	public void saveMapAsImage()
	{
		Swing.runOnEdt(new Runnable()
		{
			public void run()
			{
				doSaveMapAsImage();
			}
		});
	}
	
	/**
	 * Shows a save chooser, paints the drawing's canvas and every figure into an image as large as
	 * the figures' bounds reach, and writes it as PNG.
	 */
	public void doSaveMapAsImage()
	{		
		final JFileChooser fileChooser = new JFileChooser();
		FileFilter filter = new FileFilter()
		{
			public boolean accept(File f)
			{
				// Directories pass so they can be browsed; files match by name suffix only,
				// case-sensitive.
				return f.isDirectory() || f.getName().endsWith(".png");
			}
			
			public String getDescription()
			{
				return "png image files";
			}
		};
		fileChooser.setFileFilter(filter);
		
		// The chooser is parented to the top-level window that contains root.
		int returnVal = fileChooser.showSaveDialog((JFrame) SwingUtilities.getRoot(root));

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File file = fileChooser.getSelectedFile();
			// The suffix test is case-sensitive: "map" becomes "map.png", and "map.PNG" becomes
			// "map.PNG.png".
			if(!file.getAbsolutePath().endsWith(".png"))
			{
				file = new File(file.getAbsolutePath() + ".png");
			}
			
			Drawing drawing = causalMapView.getDrawing();
			List<Figure> figures = drawing.getFiguresFrontToBack();
			
			// Create the canvas, which is the background of the image
			int widthMax = 0, heightMax = 0;
			// The image starts at the drawing origin, so its size is the largest rounded-up right
			// and bottom edge among the figures; a figure spanning 10.0 to 120.3 in x gives a
			// width of 121.
			for(Figure f : figures)
			{
				Rectangle2D.Double rec = f.getBounds();
				if((int)Math.ceil(rec.getMaxX()) > widthMax)
				{
					widthMax = (int)Math.ceil(rec.getMaxX());
				}
				if((int)Math.ceil(rec.getMaxY()) > heightMax)
				{
					heightMax = (int)Math.ceil(rec.getMaxY());
				}
			}
			// No figures, or figures that do not reach past zero on either axis, leave a zero
			// size, which BufferedImage would reject, so the user is told and nothing is written.
			if(widthMax == 0 || heightMax == 0)
			{
				JOptionPane.showMessageDialog(root, "Unable to save causal map image");
				return;
			}
			
			// ARGB keeps any area the canvas does not paint transparent in the PNG.
			BufferedImage capture = new BufferedImage(widthMax, heightMax, 
							BufferedImage.TYPE_INT_ARGB);
			Graphics2D canvasGraphics = (Graphics2D)capture.getGraphics();
			drawing.drawCanvas(canvasGraphics);
			canvasGraphics.dispose();
			
			// Capture the figures, from back to front
			for(int i = figures.size() - 1; i >= 0; i--)
			{
				// A fresh Graphics2D per figure keeps transforms or clips that one figure's draw
				// sets from reaching the next.
				Graphics2D figureGraphics = (Graphics2D)capture.getGraphics();
				figures.get(i).draw(figureGraphics);
				figureGraphics.dispose();
			}
			
			try 
			{
				// The file is overwritten without asking if it exists; a failed write only shows a
				// message.
				ImageIO.write(capture, "png", file);
			} 
			catch (IOException ioe) 
			{
				JOptionPane.showMessageDialog(root, "Unable to save causal map image");
			}
		}
	}
	
	/**
	 * Like saveMapAsImage, posts the chooser and the write through Swing.runOnEdt.
	 */
	public void saveMapAsXml(final CausalMap currentMap)
	{
		Swing.runOnEdt(new Runnable()
		{
			public void run()
			{
				doSaveMapAsXml(currentMap);
			}
		});
	}
	
	private void doSaveMapAsXml(CausalMap currentMap)
	{
		final JFileChooser fileChooser = new JFileChooser();
		FileFilter filter = new FileFilter()
		{
			public boolean accept(File f)
			{
				return f.isDirectory() || f.getName().endsWith(".xml");
			}

			public String getDescription()
			{
				return "XML files";
			}
		};
		fileChooser.setFileFilter(filter);

		int returnVal = fileChooser.showSaveDialog((JFrame) SwingUtilities.getRoot(root));

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File file = fileChooser.getSelectedFile();
			// Same case-sensitive suffix rule as the PNG save: "map" becomes "map.xml".
			if(!file.getAbsolutePath().endsWith(".xml"))
			{
				file = new File(file.getAbsolutePath() + ".xml");
			}
			
			try 
			{
				FileWriter writer = new FileWriter(file);
				try
				{
					currentMap.writeXml(writer);
				}
				finally
				{
					// The finally closes the writer even when writeXml throws, and that exception
					// still reaches the catch below.
					writer.close();
				}
			} 
			catch (IOException|XMLStreamException e)
			{
				JOptionPane.showMessageDialog(root, "Unable to save causal map");
			}
		}
	}

	/**
	 * Replaces the map the drawing shows; highlights, selection and mode are the drawing's to
	 * handle.
	 */
	public void setCausalMap(final CausalMap m)
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				CausalMapActivityView.this.causalMapView.setCausalMap(m);
			}
		});
	}

	public void clearAllHighlights()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				CausalMapActivityView.this.causalMapView.clearAllHighlights();
			}
		});
	}
	
	/**
	 * The zoom enable and disable methods let the delegate stop zooming at its own limits; the
	 * buttons never check the scale themselves.
	 */
	public void enableZoomIn()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				zoomInButton.setEnabled(true);
			}
		});
	}
	
	public void disableZoomIn()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				zoomInButton.setEnabled(false);
			}
		});
	}
	
	public void enableZoomOut()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				zoomOutButton.setEnabled(true);
			}
		});
	}
	
	public void disableZoomOut()
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				zoomOutButton.setEnabled(false);
			}
		});
	}
	
	/**
	 * Unlike displayMessage, this posts through Swing.runOnEdt and parents the dialog to root's
	 * top-level window instead of root.
	 */
	public void displayMessageDialog(final String m)
	{
		Swing.runOnEdt(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(root.getTopLevelAncestor(), m);
			}
		});
	}
}
