package org.belritia.util;

import com.google.common.base.Preconditions;
import com.google.common.reflect.Reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Utility functions for working with annotations.
 */
public final class Annotations
{
  private Annotations()
  {
    // uninstantiable constructor.
  }

  /**
   * Creates a new instance of a given annotation type, using a simple
   * {@link InvocationHandler} to simulate an instance. Does not work for
   * annotations that have declared methods.
   */
  public static <A extends Annotation> A newAnnotationInstance(Class<A> annotationType)
  {
    Preconditions.checkNotNull(annotationType);
    // Members are refused because the proxy would answer null for every element value.
    Preconditions.checkArgument(
        annotationType.getDeclaredMethods().length == 0,
        "@%s has declared methods.",
        annotationType.getSimpleName());

    return Reflection.newProxy(annotationType, new AnnoInvocationHandler(annotationType));
  }

  private static class AnnoInvocationHandler implements InvocationHandler
  {
    private final Class<? extends Annotation> annotationType;

    public AnnoInvocationHandler(Class<? extends Annotation> annotationType)
    {
      this.annotationType = annotationType;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable
    {
      String methodName = method.getName();

      if(methodName.equals("annotationType"))
      {
        return annotationType;
      }
      else if(methodName.equals("equals"))
      {
        Object obj = args[0];
        // This is true for any annotation of the same type, since a type without members has no
        // values to compare. A null argument yields false.
        return annotationType.isInstance(obj)
            || (obj instanceof Annotation
                && ((Annotation) obj).annotationType().equals(annotationType));
      }
      else if(methodName.equals("hashCode"))
      {
        // An annotation's hash is the sum over its members, so it is 0 when there are none. This
        // matches the equals above.
        return 0;
      }
      else if(methodName.equals("toString"))
      {
        // The result is "@" plus the fully qualified name, with no parentheses.
        return "@" + annotationType.getName();
      }
      else
      {
        // only the methods of java.lang.annotation.Annotation are handled,
        // anything else returns null.
        return null;
      }
    }
  }
}
