/*
 * Declares management of named classify entries by long id (query, create, rename, delete and name
 * checks), plus a capacity query and teardown.
 */
package ak.core;

public interface CloudClassifyView {

    void queryMiyunClassify();

    void queryMiyunCapacity();

    void initEmptyClassify();

    void deleteMiyunClassify(long classifyId);

    void modifyMiyunClassify(String name, long classifyId);

    void createMiyunClassify(String name);

    void checkNameValidity(String name);

    void destory();
}
