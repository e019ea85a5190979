/*
 * A Struts action whose execute and save both return success.
 */
package host.struts;

public class ShopAction {

    public String execute() {
        return "success";
    }

    public String save() {
        return "success";
    }
}
