/*
 * Declares organization navigation: querying organizations for a given item, reading the current
 * one, back handling and teardown.
 */
package ak.core;

import app.im.module.Organization;

import java.util.ArrayList;

public interface OrgSelectView {
    void handleOrgBack();

    ArrayList<Organization> queryOrgs(Organization item);

    Organization getCurrentOrg();

    void handleBack();

    void destroy();
}
