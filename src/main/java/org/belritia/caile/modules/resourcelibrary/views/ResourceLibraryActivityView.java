/*
 * Builds and runs the Swing screen of a resource library. A toolbar with back, forward, a search
 * field and a clear button sits above a split pane. Its left side is a CardLayout that swaps
 * between the index list and the search results list, and its right side is an HTML pane showing
 * the current page. User actions go to a Delegate taken from the injected provider at the end of
 * initialization, and the delegate calls back into the setDisplayed methods to change what is
 * shown. initComponents must run before getComponent and the setDisplayed methods, which otherwise
 * throw IllegalStateException.
 */
package org.belritia.caile.modules.resourcelibrary.views;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.SwingView;
import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.caile.modules.resourcelibrary.models.SearchHit;
import org.belritia.caile.modules.resourcelibrary.models.externalresourcepage.ExternalResourcePage;
import org.belritia.caile.modules.resourcelibrary.models.textpage.Block;
import org.belritia.caile.modules.resourcelibrary.models.textpage.Figure;
import org.belritia.caile.modules.resourcelibrary.models.textpage.Heading;
import org.belritia.caile.modules.resourcelibrary.models.textpage.Hyperlink;
import org.belritia.caile.modules.resourcelibrary.models.textpage.Paragraph;
import org.belritia.caile.modules.resourcelibrary.models.textpage.PlainText;
import org.belritia.caile.modules.resourcelibrary.models.textpage.Span;
import org.belritia.caile.modules.resourcelibrary.models.textpage.StyledText;
import org.belritia.caile.modules.resourcelibrary.models.textpage.TextPage;
import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.ResourceLoader;
import org.belritia.util.Swing;
import org.belritia.util.XmlWriter;

public class ResourceLibraryActivityView implements SwingView {
    /**
     * Receives every user action. The view itself only reports requests and changes the page or
     * selection when the delegate calls back. Index arguments are row numbers in the list the user
     * clicked.
     */
    public interface Delegate {
        public abstract void back();
        public abstract void forward();

        public abstract void indexEntrySelected(int index);
        public abstract void searchResultsEntrySelected(int index);

        public abstract void hyperlinkFollowed(String targetPageId);

        public abstract void search(String query);
        public abstract void clearSearchResults();

        public abstract void externalResourceLaunched();
    }

    /**
     * Null until doInit has finished.
     */
    private Delegate delegate;

    private JPanel root;
    private JButton backButton;
    private JButton forwardButton;
    private JList<Object> indexList;
    private JTextPane pagePane;
    private StaticListModel indexListModel;
    private DelegatedListSelectionModel indexListSelectionModel;
    private JPanel indexTabPane;
    private JLabel searchResultsQuery;
    private JList<Object> searchResultsList;
    private StaticListModel searchResultsListModel;
    private DelegatedListSelectionModel searchResultsListSelectionModel;
    private JButton clearSearchButton;
    private JTextField searchField;

    /**
     * get is called only once, as the last step of doInit.
     */
    private final Provider<Delegate> delegateProvider;
    /**
     * Row of the shown entry in the index list.
     */
    private int selectedIndex;
    /**
     * Row of the shown hit in the search results list, or -1 while none of the listed hits is shown.
     */
    private int selectedSearchResultIndex = -1;
    /**
     * Row most recently sent to the delegate and not yet confirmed by setDisplayedPage or
     * setDisplayedSearchHit, or -1. Repeated selection events for that row are dropped while it is
     * pending. Both lists share it.
     */
    private int requestedIndex = -1;

    @Inject
    public ResourceLibraryActivityView(Provider<Delegate> delegateProvider) {
        this.delegateProvider = delegateProvider;
        this.root = null;
    }

    /**
     * Returns at once if root is already set; otherwise it hands doInit to Swing.runOnEdt.
     */
    public synchronized void initComponents() {
        if (root != null) {
            return;
        }

        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                doInit();
            }
        });
    }

    /**
     * Creates and wires every component. root is assigned only after the whole tree is built, then
     * the delegate is fetched; ensureViewInitialized and getRootComponent treat a non-null root as
     * proof that this has run.
     */
    private void doInit() {
        ResourceLoader loader = new ClassPathResourceLoader(getClass());

        JPanel r = new JPanel();
        r.setLayout(new BorderLayout());

        backButton = new JButton(new ImageIcon(loader.getResourceUrl("/arrow-left.png")));
        backButton.setName("back");
        backButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                delegate.back();
            }
        });

        forwardButton = new JButton(new ImageIcon(loader.getResourceUrl("/arrow-right.png")));
        forwardButton.setName("forward");
        forwardButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                delegate.forward();
            }
        });
        forwardButton.setEnabled(false);

        indexListSelectionModel = new DelegatedListSelectionModel() {
            @Override
            public void itemSelected(int index) {
                // Ignores the row already shown and the row already requested. Example: clicking
                // row 3 while row 1 is shown sets requestedIndex to 3 and calls
                // indexEntrySelected(3); a second event for row 3 is dropped until
                // setDisplayedPage resets requestedIndex.
                if (index != selectedIndex && index != requestedIndex) {
                    requestedIndex = index;
                    delegate.indexEntrySelected(index);
                }
            }
        };

        indexList = new JList<Object>();
        indexList.setName("indexList");
        indexList.setCellRenderer(new IndexListCellRenderer());
        indexList.setSelectionModel(indexListSelectionModel);
        indexList.setBackground(Color.WHITE);
        JScrollPane indexScrollPane = new JScrollPane(indexList);

        searchResultsListSelectionModel = new DelegatedListSelectionModel() {
            @Override
            public void itemSelected(int index) {
                // Same filter as the index list, checked against selectedSearchResultIndex.
                // requestedIndex is shared, so a row number requested in the index list and not
                // yet confirmed is also ignored here.
                if (index != selectedSearchResultIndex && index != requestedIndex) {
                    requestedIndex = index;
                    delegate.searchResultsEntrySelected(index);
                }
            }
        };

        searchResultsQuery = new JLabel();

        searchResultsList = new JList<Object>();
        searchResultsList.setName("indexList");
        searchResultsList.setCellRenderer(new SearchResultsListCellRenderer());
        searchResultsList.setSelectionModel(searchResultsListSelectionModel);
        searchResultsList.setBackground(Color.WHITE);
        JScrollPane searchResultsScrollPane = new JScrollPane(searchResultsList);

        Box searchResultsPane = Box.createVerticalBox();
        searchResultsPane.add(new JLabel("Search results for query: "));
        searchResultsPane.add(searchResultsQuery);
        searchResultsPane.add(searchResultsScrollPane);

        // Only one of the two list panes is visible at a time, under the names index and
        // searchResults, which showIndex and showSearchResults switch between.
        indexTabPane = new JPanel(new CardLayout());
        indexTabPane.add(indexScrollPane, "index");
        indexTabPane.add(searchResultsScrollPane, "searchResults");

        pagePane = new JTextPane();
        pagePane.setEditable(false);
        pagePane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent event) {
                if (event.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                    // An activated link arrives as a run element whose A attribute holds the
                    // anchor's attributes, as written by buildTextPageDocument or
                    // buildExternalResourcePageDocument.
                    HTMLDocument.RunElement linkElement = (HTMLDocument.RunElement) event.getSourceElement();
                    AttributeSet attrs = (AttributeSet) linkElement.getAttribute(HTML.Tag.A);
                    String id = (String) attrs.getAttribute(HTML.Attribute.ID);
                    String linkClass = (String) attrs.getAttribute(HTML.Attribute.CLASS);
                    // The class attribute picks the route. external-link launches the resource;
                    // any other class passes the link's own id, not its href, to
                    // hyperlinkFollowed.
                    if (linkClass.equals("external-link")) {
                        delegate.externalResourceLaunched();
                    } else {
                        delegate.hyperlinkFollowed(id);
                    }
                }
            }
        });

        HTMLEditorKit kit = new HTMLEditorKit();
        pagePane.setEditorKit(kit);

        StyleSheet styles = kit.getStyleSheet();
        // By default, HTMLEditorKit instances share one stylesheet. That is why documents created
        // by the separate kit in buildHtmlDocument also get these margins and fonts.
        styles.addRule("body { margin: 10px; font: 16px sans-serif; }");
        styles.addRule("p { font: 16px sans-serif; }");
        kit.setStyleSheet(styles);

        clearSearchButton = new JButton(new ImageIcon(loader.getResourceUrl("/remove-sign.png")));
        clearSearchButton.setName("clearSearch");
        clearSearchButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                delegate.clearSearchResults();
            }
        });
        clearSearchButton.setEnabled(false);

        searchField = new JTextField();
        searchField.setName("searchField");
        searchField.setColumns(20);
        // Fires when Enter is pressed; the text goes to the delegate as typed, even if it is
        // empty.
        searchField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                delegate.search(searchField.getText());
            }
        });

        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));
        toolbar.add(backButton);
        toolbar.add(forwardButton);
        toolbar.add(Box.createHorizontalGlue());
        toolbar.add(searchField);
        toolbar.add(clearSearchButton);

        JScrollPane pageScrollPane = new JScrollPane(pagePane);

        JSplitPane centerPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, indexTabPane, pageScrollPane);
        // The index side starts 225 pixels wide.
        centerPane.setDividerLocation(225);

        r.add(toolbar, BorderLayout.NORTH);
        r.add(centerPane, BorderLayout.CENTER);

        this.root = r;
        this.delegate = delegateProvider.get();
    }

    public JComponent getRootComponent() {
        Preconditions.checkState(root != null, "view has not yet been initialized");

        return root;
    }

    public void enableBack(final boolean enable) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                backButton.setEnabled(enable);
            }
        });
    }

    public void enableForward(final boolean enable) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                forwardButton.setEnabled(enable);
            }
        });
    }

    /**
     * ImmutableList.copyOf copies the entries, so later changes to the caller's list are not
     * shown. setDisplayedPage searches this model for the row to highlight.
     */
    public void setDisplayedIndex(final List<Object> entries) {
        ensureViewInitialized();

        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                indexListModel = new StaticListModel(entries);
                indexList.setModel(indexListModel);
                indexList.revalidate();
            }
        });
    }

    /**
     * Locks the field with the query in it and enables clearing, until clearDisplayedSearchResults
     * reverses both. It does not switch cards; showSearchResults does that.
     */
    public void setDisplayedSearchResults(final String query, final List<SearchHit> hits) {
        ensureViewInitialized();

        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                searchField.setText(query);
                searchField.setEnabled(false);
                clearSearchButton.setEnabled(true);

                searchResultsListModel = new StaticListModel(hits);
                // Reset because the old row number means nothing in the new list. A hit at that
                // same row must still reach the delegate when it is clicked.
                selectedSearchResultIndex = -1;
                searchResultsList.setModel(searchResultsListModel);
                searchResultsList.revalidate();
            }
        });
    }

    /**
     * Resets only the search controls; the results model and the visible card are left as they
     * are.
     */
    public void clearDisplayedSearchResults() {
        ensureViewInitialized();

        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                searchField.setText("");
                searchField.setEnabled(true);
                clearSearchButton.setEnabled(false);
            }
        });
    }

    /**
     * Pages of any other type leave the pane's current document in place.
     */
    private void updatePagePane(final Page page) {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                if (page instanceof TextPage) {
                    pagePane.setDocument(buildTextPageDocument((TextPage) page));
                } else if (page instanceof ExternalResourcePage) {
                    pagePane.setDocument(buildExternalResourcePageDocument((ExternalResourcePage) page));
                }
            }
        });
    }

    public void showIndex() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                ((CardLayout) indexTabPane.getLayout()).show(indexTabPane, "index");
            }
        });
    }

    /**
     * Switches to the index card, replaces the page, then highlights the first index row equal to
     * page. selectedIndex is recorded so later clicks on that row are ignored, and requestedIndex
     * is cleared because the request is now fulfilled. If no row matches, the earlier selection
     * state stays.
     */
    public void setDisplayedPage(final Page page) {
        ensureViewInitialized();

        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                showIndex();

                updatePagePane(page);

                for (int i = 0; i < indexListModel.getSize(); i++) {
                    if (indexListModel.getElementAt(i).equals(page)) {
                        selectedIndex = i;
                        requestedIndex = -1;
                        indexListSelectionModel.setSelectedItem(selectedIndex);

                        break;
                    }
                }
            }
        });
    }

    public void showSearchResults() {
        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                ((CardLayout) indexTabPane.getLayout()).show(indexTabPane, "searchResults");
            }
        });
    }

    public void setDisplayedSearchHit(final SearchHit searchHit) {
        ensureViewInitialized();

        Swing.runOnEdt(new Runnable() {
            @Override
            public void run() {
                // The card is not switched here. The page comes from the hit, and the highlight
                // goes to the first hit in the results model equal to searchHit.
                updatePagePane(searchHit.page);

                // If no hit matches, selectedSearchResultIndex, requestedIndex and the highlight keep
                // their earlier values.
                for (int i = 0; i < searchResultsListModel.getSize(); i++) {
                    if (searchResultsListModel.getElementAt(i).equals(searchHit)) {
                        selectedSearchResultIndex = i;
                        requestedIndex = -1;
                        searchResultsListSelectionModel.setSelectedItem(i);

                        break;
                    }
                }
            }
        });
    }

    private void ensureViewInitialized() {
        Preconditions.checkState(root != null, "view has not yet been initialized");
    }

    /**
     * Converts blocks to HTML: a Heading becomes h followed by its level, a Paragraph becomes p
     * with its spans, and a Figure becomes p holding an img with an optional br and caption. Other
     * block types are skipped. Ids are written only when non-null. Example: a level 2 Heading with
     * id intro and text Setup becomes h2 with id intro containing Setup.
     */
    private HTMLDocument buildTextPageDocument(TextPage page) {
        StringWriter htmlSource = new StringWriter();

        try {
            XmlWriter html = new XmlWriter(htmlSource, "html");
            html.startElement("body");

            for (Block block : page.getBlocks()) {
                if (block instanceof Heading) {
                    Heading h = (Heading) block;

                    html.startElement(String.format("h%d", h.getLevel()));
                    if (h.getId() != null) {
                        html.writeAttribute("id", h.getId());
                    }

                    html.writeText(h.getText());
                    html.endElement();
                } else if (block instanceof Paragraph) {
                    Paragraph p = (Paragraph) block;

                    html.startElement("p");
                    if (p.getId() != null) {
                        html.writeAttribute("id", p.getId());
                    }

                    for (Span span : p.getSpans()) {
                        if (span instanceof PlainText) {
                            html.writeText(span.getText());
                        } else if (span instanceof Hyperlink) {
                            Hyperlink l = (Hyperlink) span;

                            // Internal links carry class internal-link, the link's own id, and the
                            // target page id as href; the pane's hyperlink listener reads only the
                            // class and id.
                            html.startElement("a");
                            html.writeAttribute("class", "internal-link");
                            html.writeAttribute("id", l.getId());
                            html.writeAttribute("href", l.getTargetPageId());
                            html.writeText(l.getText());
                            html.endElement();
                        } else if (span instanceof StyledText) {
                            StyledText t = (StyledText) span;
                            String tag = null;

                            // BOLD, ITALIC, UNDERLINE, SUPERSCRIPT and SUBSCRIPT map to b, i, u,
                            // sup and sub. Any other style leaves tag null, and the text is then
                            // written without a wrapper.
                            switch (t.style) {
                            case BOLD:
                                tag = "b";
                                break;

                            case ITALIC:
                                tag = "i";
                                break;

                            case UNDERLINE:
                                tag = "u";
                                break;

                            case SUPERSCRIPT:
                                tag = "sup";
                                break;

                            case SUBSCRIPT:
                                tag = "sub";
                                break;

                            default:
                                break;
                            }

                            if (tag == null) {
                                html.writeText(t.getText());
                            } else {
                                html.startElement(tag);
                                html.writeText(t.getText());
                                html.endElement();
                            }
                        }
                    }

                    html.endElement();
                } else if (block instanceof Figure) {
                    Figure f = (Figure) block;

                    html.startElement("p");
                    if (f.getId() != null) {
                        html.writeAttribute("id", f.getId());
                    }

                    html.startElement("img");
                    html.writeAttribute("src", f.getImageUrl().toString());
                    html.endElement();

                    if (f.getCaption() != null) {
                        // An empty br separates the image from its caption inside the same
                        // paragraph.
                        html.startElement("br");
                        html.endElement();
                        html.writeText(f.getCaption());
                    }
                    html.endElement();
                }
            }

            html.endElement();
            html.close();
        } catch (XMLStreamException e) {
            // Throwables.propagate rethrows the checked XML error wrapped in a RuntimeException,
            // so the failure surfaces on the thread that runs this.
            throw Throwables.propagate(e);
        }

        return buildHtmlDocument(htmlSource.getBuffer());
    }

    /**
     * Builds a title heading, the description and a Launch Resource link. The link's external-link
     * class routes activation to externalResourceLaunched; the resource URI sits in href, but the
     * listener does not read it.
     */
    private HTMLDocument buildExternalResourcePageDocument(ExternalResourcePage page) {
        StringWriter htmlSource = new StringWriter();

        try {
            XmlWriter html = new XmlWriter(htmlSource, "html");

            html.startElement("body");
            html.writeElement("h1", page.getTitle());
            html.writeElement("p", page.getDescription());
            html.startElement("p");
            html.startElement("a");
            html.writeAttribute("href", page.getResourceUri().toString());
            html.writeAttribute("class", "external-link");
            html.writeText("Launch Resource");
            html.endElement();
            html.endElement();
            html.close();
        } catch (XMLStreamException e) {
            throw Throwables.propagate(e);
        }

        return buildHtmlDocument(htmlSource.getBuffer());
    }

    private HTMLDocument buildHtmlDocument(StringBuffer sourceBuffer) {
        // Drop everything written before the html element, such as an XML declaration
        sourceBuffer.replace(0, sourceBuffer.indexOf("<html>"), "");

        // A fresh kit creates a detached document, and the text is parsed into it from offset 0,
        // ready to pass to JTextPane.setDocument.
        HTMLEditorKit htmlKit = new HTMLEditorKit();
        HTMLDocument doc = (HTMLDocument) htmlKit.createDefaultDocument();

        try {
            htmlKit.read(new StringReader(sourceBuffer.toString()), doc, 0);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        } catch (BadLocationException e) {
            throw Throwables.propagate(e);
        }

        return doc;
    }

    /**
     * Read-only list model. The items are copied once and never change, so it fires no change
     * events; whenever content changes, a new model replaces the old one.
     */
    private static class StaticListModel extends AbstractListModel<Object> {
        private static final long serialVersionUID = 851137747692610637L;

        private final ImmutableList<Object> items;

        public StaticListModel(List<? extends Object> items) {
            this.items = ImmutableList.copyOf(items);
        }

        @Override
        public Object getElementAt(int index) {
            return items.get(index);
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }

    /**
     * Turns the list's selection requests into itemSelected calls and keeps single selection. Only
     * setSelectedItem changes the stored, painted selection. Example: a request for
     * setSelectionInterval(4, 4) calls itemSelected(4) but does not highlight row 4 until the view
     * confirms with setSelectedItem(4).
     */
    private static abstract class DelegatedListSelectionModel extends DefaultListSelectionModel {
        private static final long serialVersionUID = 8382365507714786775L;

        public abstract void itemSelected(int index);

        @Override
        public int getSelectionMode() {
            return SINGLE_SELECTION;
        }

        @Override
        public void addSelectionInterval(int index0, int index1) {
            // Adding to the selection is treated as a plain one-row request, so only a single-row
            // add reaches itemSelected.
            setSelectionInterval(index0, index1);
        }

        /**
         * Deselection requests are ignored, so the confirmed row stays highlighted.
         */
        @Override
        public void removeSelectionInterval(int index0, int index1) {
        }

        @Override
        public void setSelectionInterval(int index0, int index1) {
            // Multi-row ranges, such as a drag across rows, are ignored; only a one-row request
            // reaches itemSelected.
            if (index0 == index1) {
                itemSelected(index1);
            }
        }

        public void setSelectedItem(int index) {
            // Calls the parent implementation directly so the highlight changes without looping
            // back through itemSelected to the delegate.
            super.setSelectionInterval(index, index);
        }
    }

    @Override
    public JComponent getComponent() {
        // Same check and result as getRootComponent.
        Preconditions.checkState(root != null, "view has not yet been initialized");

        return root;
    }
}
