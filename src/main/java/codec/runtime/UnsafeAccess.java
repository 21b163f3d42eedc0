/*
 * Performs atomic updates on FutureState and plain writes on WaiterNode through sun.misc.Unsafe.
 * The static initializer obtains the Unsafe instance and resolves field offsets by name: waiters,
 * listeners and value on FutureState, and thread and next on WaiterNode. The compare-and-swap
 * methods and the swap loops then use those offsets. If any step fails, class initialization
 * throws a RuntimeException.
 */
package codec.runtime;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import sun.misc.Unsafe;

public final class UnsafeAccess extends AtomicHelper {
   public static final Unsafe UNSAFE;
   // Field offsets used for the compare-and-swap operations.
   public static final long HEAD_OFFSET;
   public static final long TAIL_OFFSET;
   /**
    * NEXT_OFFSET and THREAD_OFFSET are used only by the plain putObject writes, not by
    * compare-and-swap.
    */
   public static final long NEXT_OFFSET;
   public static final long THREAD_OFFSET;
   public static final long VALUE_OFFSET;

   public UnsafeAccess(Marker marker) {
      // The marker argument is ignored.
      super(null);
   }

   @Override
   public final boolean casNodeA(FutureState sub, ListenerNode currentValue, ListenerNode newValue) {
      // TAIL_OFFSET points at FutureState's listeners field, so this swaps the listeners
      // reference.
      return UNSAFE.compareAndSwapObject(sub, TAIL_OFFSET, currentValue, newValue);
   }

   @Override
   public final boolean casNodeB(FutureState sub, WaiterNode currentValue, WaiterNode newValue) {
      // HEAD_OFFSET points at FutureState's waiters field, so this swaps the waiters reference.
      return UNSAFE.compareAndSwapObject(sub, HEAD_OFFSET, currentValue, newValue);
   }

   @Override
   public final boolean casValue(FutureState sub, Object currentValue, Object newValue) {
      return UNSAFE.compareAndSwapObject(sub, VALUE_OFFSET, currentValue, newValue);
   }

   @Override
   public final ListenerNode casHead(FutureState sub, ListenerNode val) {
      ListenerNode current;
      do {
         current = FutureState.getListeners(sub);
         if (val == current) {
            // Returns at once when the field already equals val, so no write is made.
            break;
         }
      } while(!this.casNodeA(sub, current, val));

      return current;
   }

   @Override
   public final WaiterNode casTail(FutureState sub, WaiterNode val) {
      WaiterNode current;
      do {
         current = FutureState.getWaiters(sub);
         if (val == current) {
            break;
         }
      } while(!this.casNodeB(sub, current, val));

      return current;
   }

   @Override
   public final void putNext(WaiterNode waiter, WaiterNode newNext) {
      // Plain store with no atomic guarantee.
      UNSAFE.putObject(waiter, NEXT_OFFSET, newNext);
   }

   @Override
   public final void putThread(WaiterNode waiter, Thread thread) {
      UNSAFE.putObject(waiter, THREAD_OFFSET, thread);
   }

   static {
      Unsafe unsafe;
      try {
         // getUnsafe throws SecurityException unless the caller was loaded by the bootstrap
         // loader, which leads to the reflective fallback.
         unsafe = Unsafe.getUnsafe();
      } catch (SecurityException securityException) {
         try {
            unsafe = (Unsafe)AccessController.doPrivileged(new PrivilegedExceptionAction() {
               @Override
               public final Object run() throws IllegalAccessException {
                  Field[] fields = Unsafe.class.getDeclaredFields();

                  // Scans Unsafe's declared static fields for the one holding an Unsafe instance.
                  for (Field field : fields) {
                     field.setAccessible(true);
                     Object obj = field.get(null);
                     if (Unsafe.class.isInstance(obj)) {
                        return Unsafe.class.cast(obj);
                     }
                  }

                  // Reached only when no field holds an Unsafe instance.
                  throw new NoSuchFieldError("the Unsafe");
               }
            });
         } catch (PrivilegedActionException actionException) {
            // Wraps the cause so class initialization fails with a RuntimeException.
            throw new RuntimeException("Could not initialize intrinsics", actionException.getCause());
         }
      }

      try {
         Class<FutureState> headClass = FutureState.class;
         // Offsets are looked up by field name, so renaming these fields makes initialization
         // throw.
         HEAD_OFFSET = unsafe.objectFieldOffset(headClass.getDeclaredField("waiters"));
         TAIL_OFFSET = unsafe.objectFieldOffset(headClass.getDeclaredField("listeners"));
         VALUE_OFFSET = unsafe.objectFieldOffset(headClass.getDeclaredField("value"));
         Class<WaiterNode> tailClass = WaiterNode.class;
         THREAD_OFFSET = unsafe.objectFieldOffset(tailClass.getDeclaredField("thread"));
         NEXT_OFFSET = unsafe.objectFieldOffset(tailClass.getDeclaredField("next"));
         // UNSAFE is assigned only after every offset has been resolved.
         UNSAFE = unsafe;
      } catch (NoSuchFieldException e) {
         throw new RuntimeException(e);
      } catch (RuntimeException e) {
         throw e;
      }
   }
}
