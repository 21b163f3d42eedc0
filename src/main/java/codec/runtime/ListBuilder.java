/*
 * Mutable builder for a ListMessage that starts from the ListMessage default instance. Each setter
 * first calls ensureMutable. It then passes the value to a static ListMessage mutator for the held
 * instance and returns this, so calls can be chained.
 */
package codec.runtime;

public final class ListBuilder extends GeneratedBuilder implements MessageLite {
   public ListBuilder() {
      super(ListMessage.getDefaultInstance());
   }

   /**
    * The marker is ignored; this builds the same state as the no-argument constructor.
    */
   public ListBuilder(Marker marker) {
      this();
   }

   public final ListBuilder setTimestamp(long value) {
      // Every setter runs this before it touches the instance; keep that order when adding
      // setters.
      this.ensureMutable();
      ListMessage.setTimestamp((ListMessage)this.instance, value);
      return this;
   }

   public final ListBuilder setPayload(ByteString value) {
      this.ensureMutable();
      ListMessage.setPayload((ListMessage)this.instance, value);
      return this;
   }

   /**
    * Hands the whole Iterable to ListMessage in one call rather than adding elements one at a
    * time.
    */
   public final ListBuilder addAllItems(Iterable value) {
      this.ensureMutable();
      ListMessage.addAllItems((ListMessage)this.instance, value);
      return this;
   }

   public final ListBuilder addAllEntries(Iterable value) {
      this.ensureMutable();
      ListMessage.addAllEntries((ListMessage)this.instance, value);
      return this;
   }

   public final ListBuilder addAllKeys(Iterable values) {
      this.ensureMutable();
      ListMessage.addAllKeys((ListMessage)this.instance, values);
      return this;
   }

   public final ListBuilder addAllValues(Iterable values) {
      this.ensureMutable();
      ListMessage.addAllValues((ListMessage)this.instance, values);
      return this;
   }
}
