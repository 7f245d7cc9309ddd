/*
 * Reads a small XML resource library, binds it for the resource library activity with Guice, and
 * shows the activity's view in a frame. setUp waits until the first page's text is in the view's
 * text pane, and the tests then go through a page link, the index list, the search field and hit
 * list, and the named back and forward buttons. Every step waits on the text pane's document for
 * the text of the page it expects, Skin or Sweat.
 */
package org.belritia.caile.modules.resourcelibrary;

import static org.belritia.caile.modules.flowline.GuiDriver.all;
import static org.belritia.caile.modules.flowline.GuiDriver.waitFor;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.awt.Component;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.html.HTML;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.resourcelibrary.models.ResourceLibrary;
import org.belritia.caile.modules.resourcelibrary.views.ResourceLibraryActivityView;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.DefaultEventBusService;
import org.belritia.caile.services.DefaultSessionService;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.InMemoryPersistenceService;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;
import org.belritia.util.ClassPathResourceLoader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A resource library screen as the simself app wires its books, used through the index, the
 * search field, the links of a page and the back and forward buttons.
 */
public class ResourceLibraryTest {
	/**
	 * One section holds two pages, and the skin page links to the sweat page. Only the sweat page
	 * has the word evaporation, so the search test waits for exactly one hit.
	 */
	private static final String LIBRARY = "<resource-library><section id='body'><title>The Body</title>"
			+ "<page type='text' id='skin'><title>Skin</title><h1>Skin</h1>"
			+ "<p id='skin-p1'>Skin keeps heat in. Read about <link id='skin-l1' target='sweat'>sweat</link>.</p></page>"
			+ "<page type='text' id='sweat'><title>Sweat</title><h1>Sweat</h1>"
			+ "<p id='sweat-p1'>Evaporation of sweat cools the body.</p></page>"
			+ "</section></resource-library>";

	private final Activity book = new Activity("science_resources", "Science Book");
	private DefaultEventBusService bus;
	private Set<Controller> controllers;
	private JFrame frame;
	private JTextPane page;

	@Before
	public void setUp() throws Exception {
		// The library is parsed before the injector exists and bound below under the book's
		// binding annotation.
		final ResourceLibrary library = ResourceLibrary.readXml(new StringReader(LIBRARY),
				new ClassPathResourceLoader(ResourceLibraryTest.class));
		final DefaultSessionService session = new DefaultSessionService();
		bus = new DefaultEventBusService(session);
		Injector injector = Guice.createInjector(new ResourceLibraryActivityModule(book), new AbstractModule() {
			@Override
			protected void configure() {
				bind(ResourceLibrary.class).annotatedWith(book.getBindingAnnotation()).toInstance(library);
				bind(EventBusService.class).toInstance(bus);
				bind(PersistenceService.class).toInstance(new InMemoryPersistenceService());
				bind(SessionService.class).toInstance(session);
				bind(Agent.class).annotatedWith(UserAgent.class).toInstance(Agent.forRole("user"));
			}
		});
		controllers = injector.getInstance(Key.get(new TypeLiteral<Set<Controller>>() {}));
		final ResourceLibraryActivityView view = injector.getInstance(
				Key.get(ResourceLibraryActivityView.class, book.getBindingAnnotation()));
		bus.retain();
		for (Controller controller : controllers) {
			controller.startAsync().awaitRunning();
		}
		// Published before the frame is built, so setUp waits for the skin page's text rather than
		// reading the pane at once.
		bus.publish(new AppLifeCycleProtocol.AppStartedEvent("s", LocalDateTime.now(), LocalDateTime.now()));
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("Science Book");
			frame.add(view.getComponent());
			frame.setBounds(0, 0, 800, 600);
			frame.setVisible(true);
			// The first text pane in the frame is taken as the page display that shown reads.
			page = all(JTextPane.class, frame).get(0);
		});
		waitFor(() -> shown().contains("Skin keeps heat in"));
	}

	@After
	public void tearDown() throws Exception {
		for (Controller controller : controllers) {
			controller.stopAsync().awaitTerminated();
		}
		bus.release();
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Test
	public void followedLinkCanBeGoneBackAndForwardThrough() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ElementIterator it = new ElementIterator(page.getDocument());
			for (Element e = it.first(); e != null; e = it.next()) {
				// The page's link comes out as an element carrying an A tag attribute. The event's
				// description, sweat, is the id named by the link's target.
				if (e.getAttributes().getAttribute(HTML.Tag.A) != null) {
					// What the editor kit reports when the user clicks the link.
					page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, null, "sweat", e));
					// Stops at the first link, so the event fires once. A page without a link
					// fails the test just below.
					return;
				}
			}
			throw new AssertionError("no link on the page");
		});
		waitFor(() -> shown().contains("Evaporation of sweat"));

		// Back and forward are found by component name, not by label.
		SwingUtilities.invokeAndWait(() -> named(JButton.class, "back").doClick());
		waitFor(() -> shown().contains("Skin keeps heat in"));
		SwingUtilities.invokeAndWait(() -> named(JButton.class, "forward").doClick());
		waitFor(() -> shown().contains("Evaporation of sweat"));
	}

	@Test
	public void indexEntryOpensThePage() throws Exception {
		final JList<?> index = all(JList.class, frame).get(0);
		// Selects the last row of the index, which the test expects to open the Sweat page.
		SwingUtilities.invokeAndWait(() -> index.setSelectedIndex(index.getModel().getSize() - 1));
		waitFor(() -> shown().contains("Evaporation of sweat"));
	}

	@Test
	public void indexRowOfTheSameNumberAsTheShownSearchHitOpensItsPage() throws Exception {
		// The second list in the frame is the hit list; the first is the index.
		final JList<?> hits = all(JList.class, frame).get(1);
		SwingUtilities.invokeAndWait(() -> {
			JTextField search = named(JTextField.class, "searchField");
			search.setText("evaporation");
			// Fires the field's action as pressing Enter would, which starts the search.
			search.postActionEvent();
		});
		waitFor(() -> hits.getModel().getSize() == 1);
		SwingUtilities.invokeAndWait(() -> hits.setSelectedIndex(0));
		waitFor(() -> shown().contains("Evaporation of sweat"));
		// Back shows the index again, and forward the hit at row 0 beside it.
		SwingUtilities.invokeAndWait(() -> named(JButton.class, "back").doClick());
		waitFor(() -> shown().contains("Skin keeps heat in"));
		SwingUtilities.invokeAndWait(() -> named(JButton.class, "forward").doClick());
		waitFor(() -> shown().contains("Evaporation of sweat"));

		// Row 0 of the index is the section, which opens its first page.
		final JList<?> index = all(JList.class, frame).get(0);
		// Row 0 of the index comes right after row 0 of the hit list. The Skin text then shows
		// that the index row opens the index's own entry, the section, and not the hit's page.
		SwingUtilities.invokeAndWait(() -> index.setSelectedIndex(0));
		waitFor(() -> shown().contains("Skin keeps heat in"));
	}

	/**
	 * Plain document text, so the search strings need no markup. Callers reach it through waitFor
	 * on the event thread.
	 */
	private String shown() throws Exception {
		return page.getDocument().getText(0, page.getDocument().getLength());
	}

	/**
	 * Returns the first component of the type whose name equals the given one, and fails the test
	 * when none matches.
	 */
	private <T extends Component> T named(Class<T> type, String name) {
		for (T c : all(type, frame)) {
			if (name.equals(c.getName())) {
				return c;
			}
		}
		throw new AssertionError("no " + name);
	}
}
