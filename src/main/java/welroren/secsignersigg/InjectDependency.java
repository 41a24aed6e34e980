/*
 * Runtime-retained marker read by DependencyResolver, which fills annotated fields; methods and
 * constructors may carry it, but only fields are processed there.
 */
package welroren.secsignersigg;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( { ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD} )
@Retention( RetentionPolicy.RUNTIME )
public @interface InjectDependency {}
