package org.belritia.caile;

import com.google.common.base.Preconditions;
import com.google.inject.Binder;
import com.google.inject.Key;
import com.google.inject.MembersInjector;
import com.google.inject.Module;
import com.google.inject.PrivateBinder;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.google.inject.Stage;
import com.google.inject.TypeLiteral;
import com.google.inject.binder.AnnotatedBindingBuilder;
import com.google.inject.binder.AnnotatedConstantBindingBuilder;
import com.google.inject.binder.AnnotatedElementBuilder;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.matcher.Matcher;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.spi.Message;
import com.google.inject.spi.TypeConverter;
import com.google.inject.spi.TypeListener;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;

/**
 * A class that decorates the normal Guice Binder API and remembers which
 * plugin the module we're churning through is associated with. This allows
 * module authors to bind required and exposed bindings in the Binder using the
 * local method to get the private annotation used for the plugin.
 */
public abstract class AbstractPluginModule implements Module {
	/** The plugin that bindings for this module should become private to. */
	public final Annotation moduleAnnotation;
	
	/** 
	 * Only set during configuration; the binder that calls are currently
	 * delegated to.
	 */
	private Binder currentBinder;
	
	/**
	 * Only set during configuration; the plugin's PrivateBinder.
	 */
	private PrivateBinder privateBinder;
	
	public AbstractPluginModule(Annotation moduleAnnotation) {
		this.moduleAnnotation = moduleAnnotation;
	}
	
	/**
	 * Performs configuration by calling the configurePrivate method before the
	 * configurePublic method.
	 */
	@Override
	public final synchronized void configure(Binder binder) {
		// Skipping this class makes binding errors point at the subclass call site rather than
		// these delegating methods.
		binder = binder.skipSources(AbstractPluginModule.class);
		// Private bindings are configured first so configurePublic can depend on what they expose.
		// Both fields are cleared afterwards, so binder calls outside configure reach a null
		// binder. synchronized because these fields are per-instance state shared by both phases.
		privateBinder = binder.newPrivateBinder();
		currentBinder = privateBinder;
		configurePrivate();
		currentBinder = binder;
		configurePublic();
		privateBinder = null;
		currentBinder = null;
	}
	
	/** 
	 * Subclasses should override this to configure this plugins private
	 * bindings, those that are specific to this plugin.  These may be exposed
	 * from the plugin using the protected expose methods.
	 */
	protected abstract void configurePrivate();

	/** 
	 * Subclasses should override this to configure this plugins public
	 * bindings, and should only inject Key's that have been bound by
	 * configurePrivate or previously exposed bindings from other plugins.
	 */
	protected abstract void configurePublic();


	/**
	 * Use to get a key that is private to this plugin. It is important not to
	 * require the bindings of other plugins, but consequently you also cannot
	 * produce the bindings of others.
	 */
	public <T> Key<T> local(TypeLiteral<T> type) {
		// The plugin's annotation gives this key a different identity from the same type bound by
		// any other plugin.
		return Key.get(type, moduleAnnotation);
	}
	
	/**
	 * Use to get a key that is private to this plugin. It is important not to
	 * require the bindings of other plugins, but consequently you also cannot
	 * produce the bindings of others.
	 */
	public <T> Key<T> local(Class<T> type) {
		return Key.get(type, moduleAnnotation);
	}
	
	//
	// Here we carefully write the actual Binder API to defer to the Binder
	// instance specific to this plugin to ensure bindings are private by
	// annotation.
	//
	
	protected void addError(Message message) {
		// Every delegate below goes to currentBinder: the private binder during configurePrivate,
		// the outer binder during configurePublic.
		currentBinder.addError(message);
	}

	protected void addError(String message, Object... arguments) {
		currentBinder.addError(message, arguments);
	}

	protected void addError(Throwable t) {
		currentBinder.addError(t);
	}

	protected <T> LinkedBindingBuilder<T> bind(Key<T> key) {
		return currentBinder.bind(key);
	}

	protected <T> AnnotatedBindingBuilder<T> bind(TypeLiteral<T> typeLiteral) {
		return currentBinder.bind(typeLiteral);
	}

	protected <T> AnnotatedBindingBuilder<T> bind(Class<T> clazz) {
		return currentBinder.bind(clazz);
	}

	protected AnnotatedConstantBindingBuilder bindConstant() {
		return currentBinder.bindConstant();
	}

	protected void bindInterceptor(
			Matcher<? super Class<?>> classMatcher,
			Matcher<? super Method> methodMatcher, MethodInterceptor... interceptors) {
		currentBinder.bindInterceptor(classMatcher, methodMatcher, interceptors);
	}

	protected void bindListener(
			Matcher<? super TypeLiteral<?>> typeMatcher, TypeListener listener) {
		currentBinder.bindListener(typeMatcher, listener);
	}

	protected void bindScope(
			Class<? extends Annotation> scopeAnnotation, Scope scope) {
		currentBinder.bindScope(scopeAnnotation, scope);
	}

	protected Binder binder() {
		return currentBinder;
	}

	protected void convertToTypes(
			Matcher<? super TypeLiteral<?>> typeMatcher, TypeConverter converter) {
		currentBinder.convertToTypes(typeMatcher, converter);
	}

	protected Stage currentStage() {
		return currentBinder.currentStage();
	}

	protected <T> MembersInjector<T> getMembersInjector(TypeLiteral<T> typeLiteral) {
		return currentBinder.getMembersInjector(typeLiteral);
	}

	protected <T> MembersInjector<T> getMembersInjector(Class<T> type) {
		return currentBinder.getMembersInjector(type);
	}

	protected <T> Provider<T> getProvider(Key<T> key) {
		return currentBinder.getProvider(key);
	}

	protected <T> Provider<T> getProvider(Class<T> type) {
		return currentBinder.getProvider(type);
	}

	protected void install(Module module) {
		currentBinder.install(module);
	}

	protected void requestInjection(Object instance) {
		currentBinder.requestInjection(instance);
	}

	protected void requestStaticInjection(Class<?>... types) {
		currentBinder.requestStaticInjection(types);
	}
	
	/** 
	 * Declare a binding that this plugin requires but does not bind nor expose.
	 */
	protected void requireBinding(Key<?> key) {
		// The returned provider is discarded. Asking for it registers the dependency, so Guice
		// reports a missing binding when the injector is created.
		currentBinder.getProvider(key);
	}
	
	/** 
	 * Declare a binding that this plugin requires but does not bind nor expose.
	 */
	protected void requireBinding(Class<?> type) {
		currentBinder.getProvider(type);
	}
	
	//
	// Here we implement the expose methods, which check that they're called
	// during the right part of configuration.
	//
	
	protected void expose(Key<?> key) {
		// Throws IllegalStateException during configurePublic. Outside configure both fields are
		// null, so this check passes and the call then throws NullPointerException.
		Preconditions.checkState(currentBinder==privateBinder, "expose can only be called during private configuration");
		privateBinder.expose(key);
	}

	protected AnnotatedElementBuilder expose(TypeLiteral<?> type) {
		Preconditions.checkState(currentBinder==privateBinder, "expose can only be called during private configuration");
		return privateBinder.expose(type);
	}

	protected AnnotatedElementBuilder expose(Class<?> type) {
		Preconditions.checkState(currentBinder==privateBinder, "expose can only be called during private configuration");
		return privateBinder.expose(type);
	}
	
	/**
	 * expose runs first, so outside configurePrivate it fails before any binding is added.
	 */
	protected <T> LinkedBindingBuilder<T> exposeAndBind(Key<T> key) {
		expose(key);
		return bind(key);
	}
	
	protected <T> LinkedBindingBuilder<T> exposeAndBind(TypeLiteral<T> type) {
		expose(type);
		return bind(type);
	}
	
	protected <T> LinkedBindingBuilder<T> exposeAndBind(Class<T> type) {
		expose(type);
		return bind(type);
	}
	
	/**
	 * Returns a new binder and leaves currentBinder unchanged; bindings made through this class's
	 * own methods keep their original sources.
	 */
	protected PrivateBinder skipSources(Class<?>... classesToSkip) {
		Preconditions.checkState(currentBinder==privateBinder, "skipSources can only be called during private configuration");
		return privateBinder.skipSources(classesToSkip);
	}
	
	/** Set the source exposures will use for metadata. */
	protected PrivateBinder withSource(Object source) {
		// Like skipSources, only the returned binder carries the source.
		Preconditions.checkState(currentBinder==privateBinder, "withSource can only be called during private configuration");
		return privateBinder.withSource(source);
	}
	
	//
	// Simple support for declaring multibindings.
	//
	
	protected <T> LinkedBindingBuilder<T> addSetBinding(TypeLiteral<T> type) {
		// Within configurePrivate the set is private to the plugin unless exposed. Repeated calls
		// with the same type and annotation add to one shared set.
		return Multibinder.newSetBinder(currentBinder, type).addBinding();
	}
	
	protected <T> LinkedBindingBuilder<T> addSetBinding(TypeLiteral<T> type, Annotation annotation) {
		return Multibinder.newSetBinder(currentBinder, type, annotation).addBinding();
	}
	
	protected <T> LinkedBindingBuilder<T> addSetBinding(TypeLiteral<T> type, Class<? extends Annotation> annotationType) {
		return Multibinder.newSetBinder(currentBinder, type, annotationType).addBinding();
	}
	
	protected <T> LinkedBindingBuilder<T> addSetBinding(Class<T> type) {
		return Multibinder.newSetBinder(currentBinder, type).addBinding();
	}
	
	protected <T> LinkedBindingBuilder<T> addSetBinding(Class<T> type, Annotation annotation) {
		return Multibinder.newSetBinder(currentBinder, type, annotation).addBinding();
	}
	
	protected <T> LinkedBindingBuilder<T> addSetBinding(Class<T> type, Class<? extends Annotation> annotationType) {
		return Multibinder.newSetBinder(currentBinder, type, annotationType).addBinding();
	}
}
