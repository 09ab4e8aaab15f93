/*
 * Builds a key string from values read out of classpath property resources. build loads one
 * resource and derives a key from it, then loads a second resource and derives a suffix that is
 * left-padded with zeros to six characters. It then joins the key, a further value and the suffix
 * in one StringBuilder. Almost every library call goes through a private wrapper that links a call
 * site once through bootstrap and caches the result, or its LinkageError, in a numbered cell of
 * Linkage.cells, so only the first call of each wrapper pays the linking cost. load reads a
 * resource with explicit close and suppressed-exception handling.
 */
package es.zensavia.transport.monitoring;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang.StringUtils;

/**
 * Has only static members and no instance state; the only shared mutable state is the
 * Linkage.cells array.
 */
public class KeyBuilder {
   public static String build() {
      // p is reassigned after buildKey has used it, so buildKey and buildSuffix each read the
      // properties of their own resource.
      Properties p = load(Main$a.v(""));
      String key = KeyBuilder.buildKey(p, Main$a.v(""), Main$a.v(""));
      p = load(Main$a.v(""));
      // leftPad only adds leading '0' characters: a suffix of "42" becomes "000042", while a
      // suffix of six or more characters is left as it is.
      String suffix = StringUtils.leftPad(KeyBuilder.buildSuffix(p, Main$a.v(""), Main$a.v("")), 6, '0');
      // The nested calls run from the inside out: the key is appended first, then the middle
      // value, then the padded suffix, and finish turns the builder into the returned string.
      return KeyBuilder.finish(KeyBuilder.appendSuffix(KeyBuilder.appendText(KeyBuilder.appendKey(new StringBuilder(), key), Main$a.v("")), suffix));
   }

   /**
    * Returns an empty Properties when the resource stream is null or an IOException escapes; any
    * other throwable is rethrown unchanged through rethrow.
    */
   private static Properties load(String resourcePath) {
      try {
         Properties props = new Properties();
         try {
            InputStream is = KeyBuilder.openResource(KeyBuilder.class, resourcePath);
            Throwable primary = null;
            // A missing resource leaves props empty, and it is returned at once without any
            // reading.
            if (is == null) {
               if (is != null) {
                  KeyBuilder.closeResource(is);
               }
               return props;
            }
            // The inner catch records the first failure in primary before rethrowing, so the outer
            // handler can tell a failure while reading from a failure while closing after a good
            // read.
            try {
               try {
                  KeyBuilder.readProperties(props, is);
                  KeyBuilder.closeQuietly(is);
               } catch (Throwable t) {
                  primary = t;
                  throw primary;
               }
            } catch (Throwable t) {
               // When reading failed, a failure while closing is attached to the read failure as
               // suppressed instead of replacing it, the same rule that try-with-resources keeps.
               if (primary != null) {
                  try {
                     KeyBuilder.closeStream(is);
                  } catch (Throwable closeEx) {
                     KeyBuilder.addSuppressed(primary, closeEx);
                  }
               } else {
                  // With primary null the throwable came from closing after a successful read; the
                  // stream goes through closeAndRethrow before t is rethrown.
                  KeyBuilder.closeAndRethrow(is);
               }
               throw t;
            }
            KeyBuilder.closeAll(is);
            return props;
         } catch (IOException ignored) {
            return props;
         }
      } catch (Throwable t) {
         // rethrow lets checked throwables leave this method even though it declares none.
         throw rethrow(t);
      }
   }

   // Decodes the owner class, member name and descriptor, then links a constant call site.
   private static Object bootstrap(Object caller, Object keyName, Object siteType, Object descriptor) {
      try {
         // a, b, c and d are the running state of the keystream; they carry over between blocks,
         // so each decoded block depends on every earlier block.
         int a = 0;
         int b = 0;
         int c = 0;
         int d = 0;
         int[] xorConstants = new int[4];
         char[] keyChars;
         // Both arguments may arrive as char[] or as String; a failed cast throws
         // ClassCastException, and the code falls back to toCharArray.
         try {
            keyChars = (char[]) keyName;
         } catch (Exception e) {
            keyChars = ((String) keyName).toCharArray();
         }
         // The first eight chars of keyName are packed in pairs into four 32-bit words, with the
         // higher-indexed char in the upper 16 bits; a keyName shorter than eight chars raises an
         // index error, which ends as BootstrapMethodError.
         xorConstants[0] = (keyChars[1] << 16) | keyChars[0];
         xorConstants[1] = (keyChars[3] << 16) | keyChars[2];
         xorConstants[2] = (keyChars[5] << 16) | keyChars[4];
         xorConstants[3] = (keyChars[7] << 16) | keyChars[6];
         char[] array;
         try {
            array = (char[]) descriptor;
         } catch (Exception e) {
            array = ((String) descriptor).toCharArray();
         }
         // descriptor is decoded in place, one char at a time, by XOR with the state words.
         for (int i = 0; i < array.length; i++) {
            // At the start of every 8-char block the four state words are stirred through 48
            // rounds; each round adds its index j to the key word chosen by j % 4.
            if (i % 8 == 0) {
               for (int j = 0; j <= 0x2f; j++) {
                  b += (a + ((a << 6) ^ (a >> 8))) + (xorConstants[j % 4] + j);
                  a += (b + ((b << 6) ^ (b >> 8))) + (xorConstants[j % 4] + j);
                  d += (c + ((c << 6) ^ (c >> 8))) + (xorConstants[j % 4] + j);
                  c += (d + ((d << 6) ^ (d >> 8))) + (xorConstants[j % 4] + j);
               }
            }
            // Even positions take the upper 16 bits of a or c, and odd positions take the low 16
            // bits of b or d, because the cast to char keeps only the low 16 bits; positions 4 to
            // 7 reuse the state of positions 0 to 3.
            switch (i % 8) {
               case 0:
                  array[i] = (char) (array[i] ^ (a >> 16));
                  break;
               case 1:
                  array[i] = (char) (array[i] ^ b);
                  break;
               case 2:
                  array[i] = (char) (array[i] ^ (c >> 16));
                  break;
               case 3:
                  array[i] = (char) (array[i] ^ d);
                  break;
               case 4:
                  array[i] = (char) (array[i] ^ (a >> 16));
                  break;
               case 5:
                  array[i] = (char) (array[i] ^ b);
                  break;
               case 6:
                  array[i] = (char) (array[i] ^ (c >> 16));
                  break;
               case 7:
                  array[i] = (char) (array[i] ^ d);
                  break;
            }
         }
         // Decoded layout: char 0 is a tag, char 1 is the owner-name length n, chars 2 to n+1 hold
         // the class name, char n+2 holds the member-name length m, the next m chars hold the
         // name, and the rest is the method descriptor; for n = 3 the name length sits at index 5
         // and the name starts at index 6.
         Class<?> classOwner = Class.forName(new String(array, 2, array[1]));
         MethodHandle methodHandle;
         // A tag of 184 resolves a static method; any other tag resolves a virtual method, whose
         // handle takes the receiver as an extra leading parameter.
         switch (array[0]) {
            case 184:
               methodHandle = ((MethodHandles.Lookup) caller).findStatic(classOwner, new String(array, array[1] + 3, array[array[1] + 2]), MethodType.fromMethodDescriptorString(new String(array, array[1] + 3 + array[array[1] + 2], array.length - (array[1] + 3 + array[array[1] + 2])), KeyBuilder.class.getClassLoader()));
               break;
            default:
               methodHandle = ((MethodHandles.Lookup) caller).findVirtual(classOwner, new String(array, array[1] + 3, array[array[1] + 2]), MethodType.fromMethodDescriptorString(new String(array, array[1] + 3 + array[array[1] + 2], array.length - (array[1] + 3 + array[array[1] + 2])), KeyBuilder.class.getClassLoader()));
               break;
         }
         // asType adapts the handle to the exact site type so that the wrappers' invokeExact calls
         // match it; a type that cannot be adapted throws and becomes a BootstrapMethodError.
         methodHandle = methodHandle.asType((MethodType) siteType);
         return new ConstantCallSite(methodHandle);
      } catch (Exception e) {
         // Any failure, whether in decoding, class loading or lookup, surfaces as a
         // BootstrapMethodError with no cause attached.
         throw new BootstrapMethodError();
      }
   }

   /**
    * The unchecked cast to T lets any Throwable, checked or not, be thrown without a throws
    * clause; the RuntimeException return type only lets callers write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links cell 0 lazily: the first call builds the call site through bootstrapHandle and stores
    * it, and later calls reuse the stored Linkage. A linking failure is stored as well, so every
    * later call rethrows the same LinkageError instead of trying again.
    */
   private static String buildKey(Object p, Object resPath, Object fromEnd) {
      Linkage linkage = Linkage.cells.get(0);
      if (linkage == null) {
         try {
            Object handle = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", KeyBuilder.stringType3(), "");
            linkage = Linkage.keep(0, handle, null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(0, null, e);
         }
      }
      try {
         // invokeExact needs the call's static types to equal the target type exactly (String from
         // three Objects); the String cast is part of that signature.
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p, resPath, fromEnd);
      } catch (Throwable ex) {
         // pass rethrows whatever the target threw unchanged, checked exceptions included.
         throw Linkage.pass(ex);
      }
   }

   /**
    * Cell 1 caches the handle to bootstrap itself, which every wrapper shares; a failed lookup is
    * converted to the matching LinkageError, cached and thrown again on each later call.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linkage = Linkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(KeyBuilder.class, "bootstrap", KeyBuilder.bootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(1, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linkage = Linkage.keep(1, null, e);
         }
      }
      return (MethodHandle) linkage.get();
   }

   private static MethodType bootstrapType() {
      // Must match bootstrap's four Object parameters and Object return, or findStatic fails with
      // NoSuchMethodException.
      return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
   }

   private static MethodType stringType3() {
      // Linkage.site compares the linked target's type with this value, so it must equal the types
      // used by the invokeExact calls in buildKey and buildSuffix.
      return MethodType.methodType(String.class, Object.class, Object.class, Object.class);
   }

   /**
    * Follows the same pattern as buildKey but uses cell 2, so the two sites are linked and cached
    * independently even though their types are the same.
    */
   private static String buildSuffix(Object p, Object resPath, Object fromEnd) {
      Linkage linkage = Linkage.cells.get(2);
      if (linkage == null) {
         try {
            Object handle = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", KeyBuilder.stringType3(), "");
            linkage = Linkage.keep(2, handle, null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(2, null, e);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p, resPath, fromEnd);
      } catch (Throwable ex) {
         throw Linkage.pass(ex);
      }
   }

   /**
    * Uses cell 3 with a one-argument, String-returning site.
    */
   private static String finish(Object sb) {
      Linkage linkage = Linkage.cells.get(3);
      if (linkage == null) {
         try {
            Object handle = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", KeyBuilder.stringType1(), "");
            linkage = Linkage.keep(3, handle, null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(3, null, e);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(sb);
      } catch (Throwable ex) {
         throw Linkage.pass(ex);
      }
   }

   private static MethodType stringType1() {
      return MethodType.methodType(String.class, Object.class);
   }

   /**
    * Uses cell 4; like appendText and appendKey, it returns a StringBuilder so that build can
    * chain the calls.
    */
   private static StringBuilder appendSuffix(Object sb, Object suffix) {
      Linkage linkage = Linkage.cells.get(4);
      if (linkage == null) {
         try {
            Object handle = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", KeyBuilder.builderType2(), "");
            linkage = Linkage.keep(4, handle, null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(4, null, e);
         }
      }
      try {
         return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(sb, suffix);
      } catch (Throwable ex) {
         throw Linkage.pass(ex);
      }
   }

   private static MethodType builderType2() {
      return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
   }

   /**
    * Uses cell 5, sharing builderType2 with the two other append wrappers.
    */
   private static StringBuilder appendText(Object sb, Object text) {
      Linkage linkage = Linkage.cells.get(5);
      if (linkage == null) {
         try {
            Object handle = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", KeyBuilder.builderType2(), "");
            linkage = Linkage.keep(5, handle, null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(5, null, e);
         }
      }
      try {
         return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(sb, text);
      } catch (Throwable ex) {
         throw Linkage.pass(ex);
      }
   }

   /**
    * Uses cell 6; its result is fed directly into appendText by build.
    */
   private static StringBuilder appendKey(Object sb, Object key) {
      Linkage linkage = Linkage.cells.get(6);
      if (linkage == null) {
         try {
            Object handle = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", KeyBuilder.builderType2(), "");
            linkage = Linkage.keep(6, handle, null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(6, null, e);
         }
      }
      try {
         return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(sb, key);
      } catch (Throwable ex) {
         throw Linkage.pass(ex);
      }
   }

   /**
    * Uses cell 7; the returned stream may be null, and load handles that case.
    */
   private static InputStream openResource(Object ctx, Object name) {
      Linkage linkage = Linkage.cells.get(7);
      if (linkage == null) {
         try {
            Object handle = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", KeyBuilder.streamType(), "");
            linkage = Linkage.keep(7, handle, null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(7, null, e);
         }
      }
      try {
         return (InputStream) ((CallSite) linkage.get()).getTarget().invokeExact(ctx, name);
      } catch (Throwable ex) {
         throw Linkage.pass(ex);
      }
   }

   private static MethodType streamType() {
      return MethodType.methodType(InputStream.class, Object.class, Object.class);
   }

   /**
    * Uses cell 8 with a void one-argument site.
    */
   private static void closeResource(Object stream) {
      Linkage linkage = Linkage.cells.get(8);
      if (linkage == null) {
         try {
            Object handle = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", KeyBuilder.voidType1(), "");
            linkage = Linkage.keep(8, handle, null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(8, null, e);
         }
      }
      try {
         ((CallSite) linkage.get()).getTarget().invokeExact(stream);
      } catch (Throwable ex) {
         throw Linkage.pass(ex);
      }
   }

   private static MethodType voidType1() {
      return MethodType.methodType(void.class, Object.class);
   }

   /**
    * Uses cell 9; load calls it before any of the close wrappers.
    */
   private static void readProperties(Object props, Object stream) {
      Linkage linkage = Linkage.cells.get(9);
      if (linkage == null) {
         try {
            Object handle = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", KeyBuilder.voidType2(), "");
            linkage = Linkage.keep(9, handle, null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(9, null, e);
         }
      }
      try {
         ((CallSite) linkage.get()).getTarget().invokeExact(props, stream);
      } catch (Throwable ex) {
         throw Linkage.pass(ex);
      }
   }

   private static MethodType voidType2() {
      return MethodType.methodType(void.class, Object.class, Object.class);
   }

   /**
    * Uses cell 10; load calls it on the success path right after reading.
    */
   private static void closeQuietly(Object stream) {
      Linkage linkage = Linkage.cells.get(10);
      if (linkage == null) {
         try {
            Object handle = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", KeyBuilder.voidType1(), "");
            linkage = Linkage.keep(10, handle, null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(10, null, e);
         }
      }
      try {
         ((CallSite) linkage.get()).getTarget().invokeExact(stream);
      } catch (Throwable ex) {
         throw Linkage.pass(ex);
      }
   }

   /**
    * Uses cell 11; load calls it only when reading has already failed.
    */
   private static void closeStream(Object stream) {
      Linkage linkage = Linkage.cells.get(11);
      if (linkage == null) {
         try {
            Object handle = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", KeyBuilder.voidType1(), "");
            linkage = Linkage.keep(11, handle, null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(11, null, e);
         }
      }
      try {
         ((CallSite) linkage.get()).getTarget().invokeExact(stream);
      } catch (Throwable ex) {
         throw Linkage.pass(ex);
      }
   }

   /**
    * Uses cell 12; its arguments are the primary failure and the failure from closing.
    */
   private static void addSuppressed(Object primary, Object closeEx) {
      Linkage linkage = Linkage.cells.get(12);
      if (linkage == null) {
         try {
            Object handle = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", KeyBuilder.voidType2(), "");
            linkage = Linkage.keep(12, handle, null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(12, null, e);
         }
      }
      try {
         ((CallSite) linkage.get()).getTarget().invokeExact(primary, closeEx);
      } catch (Throwable ex) {
         throw Linkage.pass(ex);
      }
   }

   /**
    * Uses cell 13; load calls it when the close after a good read threw.
    */
   private static void closeAndRethrow(Object stream) {
      Linkage linkage = Linkage.cells.get(13);
      if (linkage == null) {
         try {
            Object handle = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", KeyBuilder.voidType1(), "");
            linkage = Linkage.keep(13, handle, null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(13, null, e);
         }
      }
      try {
         ((CallSite) linkage.get()).getTarget().invokeExact(stream);
      } catch (Throwable ex) {
         throw Linkage.pass(ex);
      }
   }

   /**
    * Uses cell 14, the last of the 15 cells; adding another wrapper would need a larger array.
    */
   private static void closeAll(Object stream) {
      Linkage linkage = Linkage.cells.get(14);
      if (linkage == null) {
         try {
            Object handle = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", KeyBuilder.voidType1(), "");
            linkage = Linkage.keep(14, handle, null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(14, null, e);
         }
      }
      try {
         ((CallSite) linkage.get()).getTarget().invokeExact(stream);
      } catch (Throwable ex) {
         throw Linkage.pass(ex);
      }
   }

   /**
    * Holds one linking outcome, which is either the linked object or the error from linking.
    */
   private static final class Linkage {
      /**
       * Fifteen slots with indexes 0 to 14, one for each lazily linked member; compareAndSet
       * ensures that each slot is written at most once.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(15);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first of several racing threads install its result; the others
       * discard theirs and return the winner's, so every thread sees the same call site or the
       * same error.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the stored error on every access, so a failed link stays failed for the life of
       * the class.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Calls the bootstrap with the lookup, name, type and extra argument, then requires a
       * CallSite whose target type equals args[2], the requested type. Errors pass through
       * unchanged, and any other throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error e) {
            throw e;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      /**
       * Accepts only a bootstrap that has at least two parameters with a Lookup first, then passes
       * its result through an identity handle of type args[2], which casts the result to that
       * class.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error e) {
            throw e;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      /**
       * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned as it
       * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map
       * to their Error counterparts, and anything else maps to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException) {
            error = new IllegalAccessError(e.getMessage());
         }
         if (e instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(e.getMessage());
         }
         if (e instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(e.getMessage());
         }
         // The cause of e, or e itself when it has no cause, becomes the cause of the new error,
         // so the original stack trace is kept.
         error.initCause(e.getCause() == null ? e : e.getCause());
         return error;
      }

      /**
       * Uses the same unchecked-cast trick as rethrow, so wrappers can pass on checked throwables
       * from invokeExact.
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T) error;
      }
   }
}
