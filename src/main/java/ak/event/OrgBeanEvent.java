package ak.event;

import app.im.module.Organization;

/**
 * An organization (also read as orgBean) with the user's duty in it; type says who it is for.
 */
public class OrgBeanEvent {

    public static final int TYPE_MY_ORG = 1;
    public static final int TYPE_SEND = 2;
    public static final int TYPE_RECEIVE = 3;
    public static final int TYPE_SIGN_UP = 4;

    public Organization organization;
    public Organization orgBean;
    public String duty;
    public int type;

    public OrgBeanEvent(Organization organization, String duty) {
        this.organization = organization;
        this.orgBean = organization;
        this.duty = duty;
    }
}
