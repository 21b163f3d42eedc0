/*
 * Message type whose shared default instance is created and registered when the class initializes.
 * The runtime then calls dynamicMethod with an operation code to get a marker byte, schema info,
 * new instances, builders or the default instance.
 */
package codec.runtime;

public final class ProtoMessage extends GeneratedMessageBase implements MessageLite {
   private static final ProtoMessage DEFAULT_INSTANCE;
   private int counter;
   private int valueI;
   private int valueJ;
   private boolean flagE;
   private boolean flagF;
   private boolean flagG;
   private boolean flagH;
   private boolean flagK;

   // Answers the runtime's requests by operation index.
   @Override
   public final Object dynamicMethod(int operation, Object arg0, Object arg1) {
      // Operation 1 yields the byte 1 and 3 yields the message info. Operation 4 yields a new
      // empty message, 5 a builder and 6 the shared default. Operation 2 and any other value yield
      // null.
      switch (operation - 1) {
         case 0:
            return (byte)1;
         case 1:
         default:
            return null;
         case 2:
            // FactoryHolderA.INSTANCE appears twice in the object array passed with the default
            // instance.
            Object[] objs = new Object[]{"", "", "", "", "", "", FactoryHolderA.INSTANCE, "", FactoryHolderA.INSTANCE, ""};

            return GeneratedMessageBase.newMessageInfo(DEFAULT_INSTANCE, "", objs);
         case 3:
            return new ProtoMessage();
         case 4:
            return new ProtoMessageBuilder(null);
         case 5:
            return DEFAULT_INSTANCE;
      }
   }

   static {
      // The assignment is evaluated as the argument, so DEFAULT_INSTANCE is already set when
      // registration runs.
      GeneratedMessageBase.registerDefaultInstance(ProtoMessage.class, DEFAULT_INSTANCE = new ProtoMessage());
   }

   public static ProtoMessage getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }
}
