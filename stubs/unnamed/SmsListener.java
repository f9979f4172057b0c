/*
 * Stand-in for the SMS billing SDK's listener (package unnamed), written from its one
 * implementor, ArchiveData: the SDK reports each send's result through finishPurchase.
 */
package unnamed;

public interface SmsListener {
    void finishPurchase(boolean result);
}
