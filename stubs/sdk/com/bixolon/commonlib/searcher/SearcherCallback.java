// Stand-in for a class of the Bixolon common library (com.bixolon.commonlib, part of the vendor
// SDK jar, served by no registry) that the commonlib sources of this project call. Only the called
// members, in their plainest working form.
package com.bixolon.commonlib.searcher;

public interface SearcherCallback {
    void searchedDevice(Object device, boolean isNew);

    void searchComplete(int searchType);

    void errorOccurred(String message);
}
