/*
 * Declares enterprise search by name, choosing and re-choosing an enterprise, and initialisation.
 */
package ak.core;

public interface EnterpriseChooseView {
    void queryEnterprise(String enterpriseName);

    void chooseEnterprise();

    void init();

    void chooseEnterpriseAgain();
}
