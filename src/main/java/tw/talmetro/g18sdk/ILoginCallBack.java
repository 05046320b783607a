/*
 * Reports the login outcome as a success flag plus a code string such as "200".
 */
package tw.talmetro.g18sdk;

public interface ILoginCallBack {
    void LoginComplete(boolean status, String statusCode);
}
