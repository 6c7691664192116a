package com.daldavia.applications.libmorphing.model.images.image;

import com.daldavia.general.list.ConcurrentListWrapper;

import java.util.Objects;

/**
 * The images of a project, in order.
 */
public class MorphingImageModelList extends ConcurrentListWrapper<MorphingImageModel>
{
    /**
     * By name; null when absent.
     */
    public MorphingImageModel get(String imageName) {
        return getList().stream().filter(im -> Objects.equals(im.getName(), imageName)).findFirst().orElse(null);
    }
}
