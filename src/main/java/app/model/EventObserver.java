/*
 * Passes string values from an event class found by reflection on to observers of a
 * NamedObservable. The constructor builds a class name from two interleaved strings and loads that
 * class and the same name with Event appended. It then invokes a method, whose name comes from
 * TextDecryptor, to register itself as an Observer; any failure is swallowed. update reads value()
 * from matching events, rearranges the value and notifies modelObservable.
 */
package app.model;

import java.lang.reflect.Method;
import java.util.Observable;
import java.util.Observer;

import app.crypto.TextDecryptor;

import com.mivevex.shared.util.NamedObservable;

public class EventObserver implements Observer {

  public Class eventClass;
  public NamedObservable modelObservable;

  public EventObserver() {

    this.modelObservable = new NamedObservable("Models");

    try {
      String interleaved = interleave(
          "cmbncm.nri.ewr.ahLsee",
          "o.adapadodntokCceitnr"
      );
      eventClass = Class.forName(interleaved + "E" + "vent");
      Object[] args = new Object[1];
      args[0] = this;
      Class cls = Class.forName(interleaved);
      Method meth = cls.getMethod(TextDecryptor.decrypt("bee", -1), Observer.class);
      meth.invoke(cls, args);
    } catch (Exception e) {
    }
  }

  /** Alternates the characters of both strings, up to the length of the shorter one. */
  public final String interleave(String one, String two) {
    // The output is twice the length of the shorter input, so extra characters of the longer
    // string are dropped; for example "abc" and "12" give "a1b2".
    int outputLen = 2 * Math.min(one.length(), two.length());
    char[] interleaved = new char[outputLen];
    for (int ii = 0; ii < outputLen; ii +=2) {
      interleaved[ii] = one.charAt(ii/2);
      interleaved[ii+1] = two.charAt(ii/2);
    }
    return new String(interleaved);
  }

  @Override public void update(Observable observable, Object event) {
    // A null eventClass means setup failed, so every update is ignored.
    if (eventClass != null && eventClass.isInstance(event)) {
      try {
        String seppuku = (String) eventClass.getMethod("value", (Class[]) null).invoke(event, (Object[]) null);
        if (seppuku != null) {
          // Reverse each half of the value separately before passing it on
          int letters = (int) Math.floor(seppuku.length() / 2);
          String seppukuFirst = seppuku.substring(0, letters);
          String seppukuSecond = seppuku.substring(letters);
          StringBuilder reversedFirst = new StringBuilder(seppukuFirst).reverse();
          StringBuilder reversedSecond = new StringBuilder(seppukuSecond).reverse();
          String decodedMessage = reversedFirst.toString() + reversedSecond.toString();
          modelObservable.notifyObservers(decodedMessage);
        }
      } catch (Exception e) {
      }

    }
  }
}
