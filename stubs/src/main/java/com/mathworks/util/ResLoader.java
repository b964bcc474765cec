/*
 * Stand-in for the host program's class com.mathworks.util.ResLoader: loads resources that lie
 * beside a class.
 */
package com.mathworks.util;

import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ResLoader {
    private final Class owner;

    public ResLoader(Class owner) {
        this.owner = owner;
    }

    public Image loadImage(String path) {
        try {
            return ImageIO.read(owner.getResource(path));
        } catch (IOException e) {
            return null;
        }
    }
}
