/*
 * Plain coordinate pair; TAGeometry.inContour reads x as longitude and y as latitude.
 */
package ru.talmefen.tadriver.nonmarket;

class TAMapPoint {
    double x, y;

    TAMapPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
