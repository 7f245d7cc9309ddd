/*
 * Wires one flowline activity into the injector. The private part builds the flowline controller,
 * the editor and mini view controllers and their Swing views as singletons. The public part
 * registers the three controllers in the shared Controller set and maps the activity to its editor
 * view. Each view's Delegate key is linked to its controller's singleton binding, so a view and
 * its controller share one instance. Private objects leave the module only through the local keys
 * bound and exposed here, and the public part reaches them only through those keys.
 */
package org.belritia.caile.modules.flowline;

import com.google.inject.Key;
import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;

import java.lang.annotation.Annotation;

import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.Activity;
import org.belritia.caile.Controller;
import org.belritia.caile.SwingView;
import org.belritia.caile.modules.flowline.controllers.EditorViewController;
import org.belritia.caile.modules.flowline.controllers.FlowLineController;
import org.belritia.caile.modules.flowline.controllers.MiniViewController;
import org.belritia.caile.modules.flowline.views.EditorView;
import org.belritia.caile.modules.flowline.views.MiniView;
import org.belritia.caile.modules.flowline.views.SwingEditorView;
import org.belritia.caile.modules.flowline.views.SwingMiniView;
import org.belritia.caile.modules.flowline.views.models.Palette;
import org.belritia.caile.services.EventBusService;

public class FlowlineModule extends AbstractPluginModule {
  private final Activity activity;

  /**
   * The annotation goes to the base module, and the activity is kept both for the private Activity
   * binding and as the public map key.
   */
  public FlowlineModule(Activity activity, Annotation activityModuleAnnotation) {
    super(activityModuleAnnotation);
    this.activity = activity;
  }

  @Override
  protected void configurePrivate() {
    requireBinding(EventBusService.class);

    // Use whatever Palette we're given.

    Key<Palette> key = local(Palette.class);
    // The Palette must be supplied from outside under the local key; the plain Palette inside this
    // module is linked to it, so injection points here need no annotation.
    requireBinding(key);
    bind(Palette.class).to(key);

    // We also take an activity.
    bind(Activity.class).toInstance(activity);

    // Private bindings for each of the private objects
    bind(FlowLineController.class).in(Singleton.class);

    bind(EditorViewController.class).in(Singleton.class);
    // Linking the Delegate to the singleton controller gives the view the same instance that is
    // added to the Controller set below.
    bind(EditorView.Delegate.class).to(EditorViewController.class);
    bind(SwingEditorView.class).in(Singleton.class);
    bind(EditorView.class).to(SwingEditorView.class);

    bind(MiniViewController.class).in(Singleton.class);
    bind(MiniView.Delegate.class).to(MiniViewController.class);
    bind(SwingMiniView.class).in(Singleton.class);
    bind(MiniView.class).to(SwingMiniView.class);

    // Expose stuff
    bind(local(FlowLineController.class))
        .to(FlowLineController.class);
    bind(local(EditorViewController.class))
        .to(EditorViewController.class);
    bind(local(EditorView.class))
        .to(EditorView.class);
    bind(local(MiniViewController.class))
        .to(MiniViewController.class);
    bind(local(MiniView.class))
        .to(MiniView.class);
    bind(local(Activity.class))
        .toInstance(activity);

    expose(local(FlowLineController.class));
    expose(local(EditorViewController.class));
    expose(local(EditorView.class));
    expose(local(MiniViewController.class));
    expose(local(MiniView.class));
    expose(local(Activity.class));
  }

  @Override
  protected void configurePublic() {
    // Bind these so that users of this plugin get the controllers.
    addSetBinding(Controller.class).to(local(FlowLineController.class));
    addSetBinding(Controller.class).to(local(EditorViewController.class));
    addSetBinding(Controller.class).to(local(MiniViewController.class));

    // Entries from several modules merge into one Activity-to-SwingView map keyed by activity;
    // only the editor view is entered for this one.
    MapBinder<Activity, SwingView> activityViews = MapBinder.newMapBinder(binder(),
        Activity.class, SwingView.class);
    activityViews.addBinding(activity).to(local(EditorView.class));
  }
}
