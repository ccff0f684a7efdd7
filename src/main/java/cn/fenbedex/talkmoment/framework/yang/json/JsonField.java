/*
 * Runtime field annotation giving the JSON key under which JsonHelper reads and writes the field.
 */
package cn.fenbedex.talkmoment.framework.yang.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonField {
    String key();
}
