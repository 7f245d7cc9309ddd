/*
 * Builds and refreshes the Swing screen for a notebook activity: a tool row, a bold notice label
 * and a scrolling list of notes, plus the tag popup and the note edit dialog. The injected
 * provider supplies a Delegate, and every user action is forwarded to it. initComponents must run
 * first, since it creates the buttons that buildToolPanel reuses and sets the delegate. After
 * that, setNotes rebuilds the whole layout from a fresh note list, and the lock/unlock and dialog
 * methods change the shared button and dialog fields through Swing.runOnEdt.
 */
package org.belritia.caile.modules.notebook.views;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.belritia.caile.SwingView;
import org.belritia.caile.modules.notebook.models.Note;
import org.belritia.util.Swing;

public class NotebookActivityView implements SwingView, NoteEditDialog.Delegate {

    // Presentation models
    private JPanel root;

    // Listener/binding support
    private Delegate delegate;
    /**
     * The three buttons are created once in initComponents and re-added on every rebuild, so
     * enabled states set by the lock/unlock methods carry over to later rebuilds.
     */
    private JButton addNoteButton;
    private JButton filterByTagButton;
    private JButton clearFilterButton;
    /**
     * Replaced on each buildNotesPanel call; the filter button's listener reads this field when
     * pressed, so it always shows the menu for the latest notes.
     */
    private JPopupMenu tagPopupMenu;
    /**
     * Holds the most recently shown dialog, so the submit callback can ask it whether it was
     * creating a note and hideNoteDialog can dispose of it.
     */
    private NoteEditDialog noteEditDialog;

    /**
     * Minimal Interface for this View's delegate.
     */
    public static interface Delegate {

        void deleteNoteRequested(UUID noteId);

        void editNoteRequested(Note note);
        void editNoteDialogSubmitted(Note oldNote, String newText, List<String> tags);

        void addNoteRequested();
        void addNoteDialogSubmitted(String newText, List<String> tags);
        
        void noteEditDialogCancelled();
        
        /**
         * Receives the lower-cased tag text picked from the tag popup.
         */
        void filterSelected(String String);
        
        void clearFilterRequested();
    }

    /**
     * Only read at the end of initComponents; until then delegate is null.
     */
    private final Provider<Delegate> delegateProvider;

    /**
     * Constructs the NotebookActivityView Note: this View obtains its delegate
     * from the provider when initComponents() is called.
     *
     * @param delegateProvider
     */
    @Inject
    public NotebookActivityView(Provider<Delegate> delegateProvider) {
        this.delegateProvider = delegateProvider;
        this.root = null;
    }

    @Override
    public void initComponents() {
        // Need to run on the EDT
        Swing.checkRunningOnEdt();

        // Create all widgets and listeners
        addNoteButton = new JButton("Add Note");
        addNoteButton.setMaximumSize(new Dimension(100, 28));
        addNoteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                delegate.addNoteRequested();
            }
        });

        // A mouse listener, not an action listener, is used so the popup can open at the click
        // position on the button.
        filterByTagButton = new JButton("Filter by Tag");
        filterByTagButton.setMaximumSize(new Dimension(100, 28));
        filterByTagButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                // This MouseAdapter is not tied to the button's action, so this check is what
                // keeps a button disabled by lockFilterButtons from opening the menu.
                if (!filterByTagButton.isEnabled()) {
                    return;
                }
                tagPopupMenu.show(event.getComponent(), event.getX(), event.getY());
            }
        });

        clearFilterButton = new JButton("Clear Filter");
        clearFilterButton.setMaximumSize(new Dimension(100, 28));
        clearFilterButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                delegate.clearFilterRequested();
            }
        });

        // Create the root of the UI
        root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.PAGE_AXIS));
        root.add(buildToolPanel(false));
        root.add(Box.createRigidArea(new Dimension(0, 5)));
        root.add(buildSearchNotificationPanel(""));
        root.add(Box.createRigidArea(new Dimension(0, 5)));
        // The list is empty here, so no NotePanel receives delegate before it is assigned below.
        root.add(buildNotesPanel(new ArrayList<Note>()));
        root.add(Box.createVerticalGlue());

        // Fetched last; the listeners above only read delegate when they fire, which is after this
        // assignment.
        delegate = delegateProvider.get();
    }

    private Component buildNotesPanel(List<Note> notes) {
        // Tags are lower-cased into a set and then sorted, so notes tagged "Work", "work" and
        // "Home" yield menu items "home" and "work".
        Set<String> tagSet = Sets.newHashSet();
        for (Note n : notes) {
            for (String s : n.getTags()) {
                tagSet.add(s.toLowerCase());
            }
        }

        List<String> orderedTags = Lists.newArrayList(tagSet);
        Collections.sort(orderedTags);

        tagPopupMenu = new JPopupMenu();
        for (final String s : orderedTags) {
            tagPopupMenu.add(new JMenuItem(new AbstractAction(s) {
                private static final long serialVersionUID = -6716277972734561629L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    delegate.filterSelected(s);
                }
            }));
        }

        JPanel notesPanel = new JPanel();
        notesPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black),
                                                                BorderFactory.createEmptyBorder(5, 10, 5, 10)));

        notesPanel.setLayout(new BoxLayout(notesPanel, BoxLayout.PAGE_AXIS));
        for (int i = 0; i < notes.size(); i++) {
            NotePanel createdNotePanel = new NotePanel(notes.get(i), delegate);
            notesPanel.add(createdNotePanel);
            notesPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        }

        JScrollPane scrollPane = new JScrollPane(notesPanel);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The height cap grows by 215 per note, for example 3 notes give 645, and no notes give a
        // cap of 0.
        scrollPane.setMaximumSize(new Dimension(8000, notes.size()*215));

        return scrollPane;
    }

    private Component buildSearchNotificationPanel(String notification) {
        JPanel searchNotificationPanel = new JPanel();
        searchNotificationPanel.setLayout(new BoxLayout(searchNotificationPanel, BoxLayout.LINE_AXIS));
        searchNotificationPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        searchNotificationPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel notificationLabel = new JLabel(notification);
        notificationLabel.setMinimumSize(new Dimension(0, 50));
        notificationLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        notificationLabel.setFont(notificationLabel.getFont().deriveFont(Font.BOLD));

        searchNotificationPanel.add(notificationLabel);

        return searchNotificationPanel;
    }

    private Component buildToolPanel(boolean filterApplied) {
        JPanel toolPanel = new JPanel();
        toolPanel.setLayout(new BoxLayout(toolPanel, BoxLayout.LINE_AXIS));
        toolPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        toolPanel.add(addNoteButton);
        toolPanel.add(Box.createHorizontalGlue());
        // Only one of the two filter buttons is shown: "Clear Filter" while a filter is applied,
        // otherwise "Filter by Tag".
        if (filterApplied) {
            toolPanel.add(clearFilterButton);
        } else {
            toolPanel.add(filterByTagButton);
        }
        toolPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        return toolPanel;
    }
    
    /**
     * Takes the notes to list, the text for the bold notice label and whether a filter is active,
     * and hands the rebuild to Swing.runOnEdt.
     */
    public void setNotes(final List<Note> notes, final String notification, final boolean filterApplied) {
        Swing.runOnEdt(new Runnable() {
            public void run() {
                doSetNotes(notes, notification, filterApplied);
            }
        });
    }
    
    private void doSetNotes(final List<Note> notes, final String notification, final boolean filterApplied) {
        // Rebuilds from scratch rather than patching. The tag popup is recreated from the new
        // notes, and each note gets a new NotePanel wired to the delegate.
        root.removeAll();
        root.setLayout(new BoxLayout(root, BoxLayout.PAGE_AXIS));
        root.add(buildToolPanel(filterApplied));
        root.add(buildSearchNotificationPanel(notification));
        root.add(buildNotesPanel(notes));
        root.add(Box.createVerticalGlue());

        // Once root is attached, the parent is revalidated so it re-lays out around root's new
        // size; a detached root only revalidates itself.
        if (root.getParent() != null) {
            root.getParent().revalidate();
            root.getParent().repaint();
        } else {
            root.revalidate();
            root.repaint();
        }
    }

    @Override
    public JComponent getComponent() {
        Swing.checkRunningOnEdt();
        return root;
    }

    /**
     * Display a dialog modally to ask the user for confirmation of a delete
     * operation
     *
     * @return true if the user confirmed the delete, false otherwise
     */
    public boolean requestDeleteConfirmation() {
        Swing.checkRunningOnEdt();
        final String message = "Are you sure you want to delete this note?";
        // showConfirmDialog offers Yes, No and Cancel, so No, Cancel or closing the dialog all
        // return false.
        final int answer = JOptionPane.showConfirmDialog(root, message);
        return (answer == JOptionPane.YES_OPTION);
    }

    public void showEditNoteDialog(Note note) {
        // The dialog is built on the calling thread and stored before being shown, so a submit can
        // look up the note being edited.
        noteEditDialog = new NoteEditDialog(root, this, note);
        Swing.runOnEdt(new Runnable(){
            @Override public void run() {
                noteEditDialog.setVisible(true);
            }
        });
    }

    public void showNewNoteDialog() {
    	// A new note's dialog starts with the single tag "Notebook".
    	List<String> tags = Lists.newArrayList();
    	tags.add("Notebook");
        noteEditDialog = new NoteEditDialog(root, this, tags);
        Swing.runOnEdt(new Runnable(){
            @Override public void run() {
            	noteEditDialog.setVisible(true);
            }
        });
    }
    
    /**
     * Disposes whichever dialog was last shown; it needs an earlier show call, or the field is
     * still null.
     */
    public void hideNoteDialog() {
        Swing.runOnEdt(new Runnable(){
            @Override public void run() {
            	noteEditDialog.dispose();
            }
        });
    }
    
    /**
     * Only the Add Note button is affected; edit and delete actions on the NotePanels are left as
     * they are.
     */
    public void lockEditButtons() {
        Swing.runOnEdt(new Runnable(){
            @Override public void run() {
            	addNoteButton.setEnabled(false);
            }
        });
    }

    public void unlockEditButtons() {
        Swing.runOnEdt(new Runnable(){
            @Override public void run() {
            	addNoteButton.setEnabled(true);
            }
        });
    }
    
    public void lockFilterButtons() {
        Swing.runOnEdt(new Runnable(){
            @Override public void run() {
            	clearFilterButton.setEnabled(false);
            	filterByTagButton.setEnabled(false);
            	// The popup is also hidden so a menu that is already open cannot still send a
            	// filter choice.
            	tagPopupMenu.setVisible(false);
            }
        });
    }

    public void unlockFilterButtons() {
        Swing.runOnEdt(new Runnable(){
            @Override public void run() {
            	clearFilterButton.setEnabled(true);
            	filterByTagButton.setEnabled(true);
            }
        });
    }
    
    @Override
	public void noteEditDialogCancelled() {
        delegate.noteEditDialogCancelled();
	}
    
    @Override
    public void noteEditDialogSubmitted(String noteText, List<String> tags) {
    	// Sends one callback to the delegate: add when the dialog was opened by showNewNoteDialog,
    	// otherwise edit with the note the dialog was opened on.
    	if (this.noteEditDialog.isCreating()) {
    		delegate.addNoteDialogSubmitted(noteText, tags);
    	} else {
    		delegate.editNoteDialogSubmitted(this.noteEditDialog.getOldNote(), noteText, tags);
    	}
    }
}
