package com.quanevex.billing.google.v3;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 */
public class IabException extends Exception {
   /**
    * The detail message comes from IabResult.message, and the result keeps the response code.
    */
   public IabResult result;

   public IabException(int response, String message) {
      super(new IabResult(response, message).message, null);
      this.result = new IabResult(response, message);
   }

   public IabException(int response, String message, Exception e) {
      super(new IabResult(response, message).message, e);
      this.result = new IabResult(response, message);
   }

}
