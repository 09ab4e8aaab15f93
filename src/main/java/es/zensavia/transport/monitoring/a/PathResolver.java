/*
 * Reads a value that follows a token on a given line of a file through LineReader, then either
 * tests a transformed form of it for being numeric or walks a File built from it up through
 * repeated lookups and keeps the last one in the shared static root field if a final check passes.
 * Each site$N helper runs one such transformation or check through a call site linked lazily on
 * first use and cached in the six-slot Linkage array: slot 1 holds the bootstrap handle and slots
 * 0 and 2 to 5 hold sites for site$0 to site$4. The bootstrap method decodes each site's
 * descriptor to find the target method, and a failed link is stored so later calls fail the same
 * way.
 */
package es.zensavia.transport.monitoring.a;

import es.zensavia.transport.util.LineReader;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathResolver {

	private static final Logger log = LoggerFactory.getLogger(PathResolver.class);
	
	/**
	 * Shared mutable state that only findRoot writes; it keeps its earlier value, or stays null,
	 * when findRoot returns early or its final check fails.
	 */
	public static File root;

	public static boolean hasNumericValue(String file, int indexLine) {
		
		try {
			// An IOException from reading the file is logged and gives false rather than
			// propagating, unlike in findRoot.
			String path = LineReader.valueAfter(file, indexLine, b$b.Q(""));
			if (StringUtils.isNotBlank(path)) {
				return StringUtils.isNumeric(site$0(path));
			}
			
		} catch (IOException e) {
			//Muestra log y retorna falso
			log.error(b$b.Q(""),e);
		}
		return false;
	}

	/**
	 * Any IOException from LineReader propagates to the caller, and root is left untouched in that
	 * case.
	 */
	public static void findRoot(String file, int indexLine, String token) throws IOException {

		String path = LineReader.valueAfter(file, indexLine, token);
		if(StringUtils.isBlank(path)) {
			return;
		}
		
		File current = new File(site$1(path));
		// The loop keeps replacing current with the site$3 result until site$2 returns null, so
		// current ends at the last File reached in that chain.
		while(site$2(current) != null) {
			current = site$3(current);
		}
		
		// root is assigned only when site$4 accepts the final File; otherwise the previous root
		// stays in place.
		if (site$4(current)) {
			root = current;
		}
	}
	// ----------------------- invokedynamic linkage bootstrap -----------------------

	private static Object bootstrap(Object caller, Object keyName, Object siteType, Object descriptor) {

		boolean failed = false;

		// The first exception flips failed to true, so the body runs once and any failure in
		// decoding or lookup ends in a BootstrapMethodError without its cause.
		while (!failed) {
			try {
				int local_key0 = 0;
				int local_key1 = 0;
				int local_key2 = 0;
				int local_key3 = 0;
				final int[] key = new int[4];
				char[] keyChars;
				// keyName may arrive as a char array or a String; the cast attempt falls back to
				// the String form, and either form needs at least eight chars.
				try {
					keyChars = (char[]) keyName;
				} catch (Exception castFailure) {
					keyChars = ((String) keyName).toCharArray();
				}
				// Each key int packs two chars with the odd-index char in the high half, e.g.
				// chars 0x0041 and 0x0042 give 0x00420041.
				key[0] = (keyChars[1] << 16) | keyChars[0];
				key[1] = (keyChars[3] << 16) | keyChars[2];
				key[2] = (keyChars[5] << 16) | keyChars[4];
				key[3] = (keyChars[7] << 16) | keyChars[6];

				char[] chars;
				try {
					chars = (char[]) descriptor;
				} catch (Exception castFailure) {
					chars = ((String) descriptor).toCharArray();
				}
				
				// Decodes the call target descriptor in place with a keystream derived from the key
				final int codeLength = chars.length;
				for (int i = 0; i < codeLength; i++) {
					// The four running ints are remixed for 48 rounds before every block of eight
					// chars, so each block uses fresh keystream values.
					if ((i % 8) == 0) {
						for (int j = 0; j <= 47; j++) {
							local_key1 += local_key0 + ((local_key0 << 6) ^ (local_key0 >> 8))
									+ (key[j % 4] + j);
							local_key0 += local_key1 + ((local_key1 << 6) ^ (local_key1 >> 8))
									+ (key[j % 4] + j);
							local_key3 += local_key2 + ((local_key2 << 6) ^ (local_key2 >> 8))
									+ (key[j % 4] + j);
							local_key2 += local_key3 + ((local_key3 << 6) ^ (local_key3 >> 8))
									+ (key[j % 4] + j);
						}
					}

					switch (i % 8) {
					case 0:
						chars[i] = (char) (chars[i] ^ (local_key0 >> 16));
						break;
					case 1:
						chars[i] = (char) (chars[i] ^ local_key1);
						break;
					case 2:
						chars[i] = (char) (chars[i] ^ (local_key2 >> 16));
						break;
					case 3:
						chars[i] = (char) (chars[i] ^ local_key3);
						break;
					case 4:
						chars[i] = (char) (chars[i] ^ (local_key0 >> 16));
						break;
					case 5:
						chars[i] = (char) (chars[i] ^ local_key1);
						break;
					case 6:
						chars[i] = (char) (chars[i] ^ (local_key2 >> 16));
						break;
					case 7:
						chars[i] = (char) (chars[i] ^ local_key3);
						break;
					}
				}
				// After decoding, chars[0] picks the lookup kind, chars[1] is the class-name
				// length n, and the name starts at index 2; the method-name length m sits at index
				// n+2 and the name starts at n+3, with the method descriptor filling the rest from
				// n+m+3 onward. For n=16 and m=5, the class name is chars 2 to 17, the length is
				// at 18, the name is 19 to 23 and the descriptor runs from 24 to the end.
				final Class<?> type = Class.forName(new String(chars, 2, chars[1]));
				final MethodHandle method;
				
				// A leading char of 184 selects findStatic and any other value selects
				// findVirtual.
				switch (chars[0]) {
				case 184:
					method = ((MethodHandles.Lookup) caller).findStatic(type,
							new String(chars, chars[1] + 3, chars[(chars[1] + 2)]),
							MethodType.fromMethodDescriptorString(new String(chars, chars[1]
									+ chars[(chars[1] + 2)] + 3,
									(chars.length - ((chars[1] + chars[(chars[1] + 2)]) + 3))),
									PathResolver.class.getClassLoader()));
					break;
				default:
					method = ((MethodHandles.Lookup) caller).findVirtual(type,
							new String(chars, chars[1] + 3, chars[(chars[1] + 2)]),
							MethodType.fromMethodDescriptorString(new String(chars, chars[1]
									+ chars[(chars[1] + 2)] + 3,
									(chars.length - ((chars[1] + chars[(chars[1] + 2)]) + 3))),
									PathResolver.class.getClassLoader()));
					break;
				}

				
				// asType adapts the found handle to the site's requested type, so Linkage.site's
				// exact-type check can pass.
				return new ConstantCallSite(method.asType((MethodType) siteType));

			} catch (Exception ex) {
				failed = !failed;

			}

		}

		throw new BootstrapMethodError();
	}

	private static String site$0(final Object u) {

		// A cached Linkage is reused, and if it holds an error, get rethrows it on every call.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(PathResolver.bootstrapHandle(), (MethodHandles.lookup()),
								"", PathResolver.stringType(), ""),
						null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the call to match the target type exactly; Linkage.site already
			// checked that the target is (Object)String.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(u);
		} catch (final Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {

		Linkage linked = null;
		// Another thread may store slot 1 first, and keep returns whichever Linkage won, so the
		// loop ends after one pass either way.
		while (linked == null) {
			linked = Linkage.cells.get(1);
			if (linked != null) break;
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PathResolver.class,
						"bootstrap", bootstrapType()), null);
			} catch (final ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (final LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}

		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {

		return MethodType.methodType(Object.class, Object.class, Object.class, Object.class,
				Object.class);
	}

	private static MethodType stringType() {

		return MethodType.methodType(String.class, Object.class);
	}
	
	final private static class Linkage {

		/**
		 * Six slots, one per cached call site or handle; each slot is written at most once through
		 * compareAndSet.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(
				6);

		final Object value;

		final LinkageError error;

		Linkage(final Object value, final LinkageError error) {

			this.value = value;
			this.error = error;

		}

		static Linkage keep(final int idx, final Object value, final LinkageError error) {

			// The first stored Linkage wins for each index, and racing callers all receive that
			// one from the following get.
			cells.compareAndSet(idx, null, new Linkage(value, error));
			return cells.get(idx);

		}

		Object get() {

			if (error != null) throw error;
			return value;

		}

		static Object site(final MethodHandle bootstrap, final Object... args) {

			try {
				final Object site = bootstrap.invokeWithArguments(args);
				// The bootstrap result must be a CallSite whose target type equals args[2], the
				// requested MethodType; Errors pass through unchanged and other throwables are
				// wrapped in BootstrapMethodError.
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return site;
			} catch (final Error error) {
				throw error;
			} catch (final Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}

		}

		static Object constant(final MethodHandle bootstrap, final Object... args) {

			try {
				// The bootstrap must take at least two parameters with a Lookup first, and its
				// result is passed through an identity handle of the class in args[2], which casts
				// it to that type.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(
						bootstrap.invokeWithArguments(args));
			} catch (final Error error) {
				throw error;
			} catch (final Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}

		}

		static LinkageError failure(final ReflectiveOperationException thrown) {

			// A LinkageError cause is returned as is; otherwise the reflective exception maps to
			// its matching LinkageError subclass, with IncompatibleClassChangeError as the
			// default.
			if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();

			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);

			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {

			// The unchecked cast to T is erased, so any Throwable, checked or not, is rethrown
			// undeclared; the RuntimeException return type lets callers write throw
			// Linkage.pass(...).
			throw (T) thrown;

		}

	}

	private static String site$1(final Object u) {

		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.site(PathResolver.bootstrapHandle(), (MethodHandles.lookup()),
								"", PathResolver.stringType(), ""),
						null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(u);
		} catch (final Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static File site$2(final Object u) {

		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(PathResolver.bootstrapHandle(), (MethodHandles.lookup()),
								"", PathResolver.fileType(), ""),
						null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (File) ((CallSite) linked.get()).getTarget().invokeExact(u);
		} catch (final Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType fileType() {

		return MethodType.methodType(File.class, Object.class);
	}

	private static File site$3(final Object u) {

		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						Linkage.site(PathResolver.bootstrapHandle(), (MethodHandles.lookup()),
								"", PathResolver.fileType(), ""),
						null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (File) ((CallSite) linked.get()).getTarget().invokeExact(u);
		} catch (final Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static boolean site$4(final Object u) {

		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5,
						Linkage.site(PathResolver.bootstrapHandle(), (MethodHandles.lookup()),
								"", PathResolver.booleanType(), ""),
						null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get())
					.getTarget().invokeExact(u);
		} catch (final Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType booleanType() {

		return MethodType.methodType(boolean.class, Object.class);
	}



}
