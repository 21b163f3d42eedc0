/*
 * String helpers. emptyToNull turns null or empty input into null and passes any other string
 * through. lenientFormat builds a message from a template and arguments, and it does not fail on
 * an argument whose toString throws. It first turns each argument into text through
 * lenientToString. It then splices those texts into the template and appends any it did not use.
 */
package codec.runtime;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Formats {

   public static String emptyToNull(String string) {
      Logger logger = Platform.logger;
      if (string != null && !string.isEmpty()) {
         return string;
      }
      return null;
   }

   public static String lenientFormat(String template, Object... args) {
      int i;
      for(i = 0; i < args.length; ++i) {
         // Overwrites the caller's array in place, so an explicitly passed varargs array comes
         // back holding strings.
         args[i] = lenientToString(args[i]);
      }

      // Sizes the buffer for the template plus about 16 characters per argument, which limits
      // regrowth.
      StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
      int start = 0;

      Object arg;
      for(i = 0; i < args.length; builder.append(arg)) {
         int placeholderStart = template.indexOf("", start);
         if (placeholderStart == -1) {
            break;
         }

         builder.append(template, start, placeholderStart);
         arg = args[i++];
         // Resumes scanning two characters past the match, skipping the placeholder itself.
         start = placeholderStart + 2;
      }

      builder.append(template, start, template.length());
      // Arguments the template did not consume are appended in brackets. For example, leftover
      // values 1 and 2 give " [1, 2]".
      if (i < args.length) {
         builder.append(" [");

         for(builder.append(args[i++]); i < args.length; builder.append(args[i++])) {
            builder.append(", ");
         }

         builder.append(']');
      }

      return builder.toString();
   }

   private static String lenientToString(Object o) {
      if (o == null) {
         return "null";
      } else {
         try {
            return o.toString();
         } catch (Exception e) {
            // Uses the identity-based Object.toString form, which cannot throw, to name the
            // failing object.
            String objectToString = o.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(o));
            Logger.getLogger("com.google.common.base.Strings").logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString", "Exception during lenientFormat for ".concat(objectToString), e);
            // Returns text such as <Foo@1a2b threw java.lang.IllegalStateException> instead of
            // propagating the exception.
            return "<" + objectToString + " threw " + e.getClass().getName() + ">";
         }
      }
   }
}
