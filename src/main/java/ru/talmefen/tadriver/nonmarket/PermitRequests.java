/*
 * Keeps permit requests, each with its own list of photos, in one list and finds or removes
 * entries by id. Lookups are linear scans that return the first match or -1; removePhoto deletes
 * the first photo with that id, in the first request holding one, and does nothing when none
 * matches.
 */
package ru.talmefen.tadriver.nonmarket;

import java.util.ArrayList;

class PermitRequests extends ArrayList<PermitRequests.PermitRequest> {
    static class Photo {
        String title = "";
        String error = "";
        long id = 0;
        boolean isBackCameraUsed = false; // обратная кмера была использована при последнем снятии фото
    }

    static class PermitRequest {
        long id;
        String title; // <провайдер>, м. <метро>, <улица>, <дом>
        ArrayList<Photo> photos = new ArrayList<>();
        String error; // текст загрузки
    }

    int findRequestById(long requestId) {
        for(int i = 0; i < size(); i++) {
            PermitRequest r = get(i);
            if(r.id == requestId)
                return i;
        }

        return -1;
    }

    /**
     * Returns an index inside that request's photo list, not across all requests; an out-of-range
     * requestIndex, such as -1 from a failed findRequestById, gives -1 instead of throwing.
     */
    int findPhotoById(int requestIndex, long photoId) {
        if(requestIndex >= 0 && requestIndex < size()) {
            PermitRequest req = get(requestIndex);
            for(int j = 0; j < req.photos.size(); j++) {
                Photo photo = req.photos.get(j);
                if(photo.id == photoId)
                    return j;
            }
        }
        return -1;
    }

    void removePhoto(long photoId) {
        for (PermitRequest req : this) {
            for (int j = 0; j < req.photos.size(); j++) {
                Photo photo = req.photos.get(j);
                if (photo.id == photoId) {
                    req.photos.remove(j);
                    return;
                }
            }
        }
    }
}
