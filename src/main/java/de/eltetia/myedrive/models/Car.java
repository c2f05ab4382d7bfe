/*
 * Vehicle record whose identity, names, image references, drivetrain, ranges, power, capacity,
 * emissions, class and top speed are fixed at construction. Only the two price fields stay
 * mutable.
 */
package de.eltetia.myedrive.models;

public class Car {
    //region Fields
    public final CarType classification;
    public final String uuid, name, image, imageUri, subName;
    public final float capacity, emissions;
    public final FuelType engineType;
    public final int rangeTotal, rangeElectric, power, maxSpeed;
    /**
     * Both prices start equal, and because they are not final a caller can change one while the
     * other keeps the starting value.
     */
    public int purchasePrice, purchaseListPrice;
    //endregion

    //region Constructors

    public Car(String uuid, String name, String subName, int purchasePrice, FuelType engineType,
               int rangeTotal, int rangeElectric, int power, float capacity, float emissions,
               CarType classification, String image, String uri, int maxSpeed) {
        this.uuid = uuid;
        this.name = name;
        this.purchasePrice = purchasePrice;
        this.engineType = engineType;
        this.rangeTotal = rangeTotal;
        this.rangeElectric = rangeElectric;
        this.power = power;
        this.capacity = capacity;
        this.emissions = emissions;
        this.classification = classification;
        this.image = image;
        this.imageUri = uri;
        this.maxSpeed = maxSpeed;
        // The list price is seeded from the same purchasePrice argument, since the constructor has
        // no separate list-price parameter.
        this.purchaseListPrice = purchasePrice;
        this.subName = subName;
    }

    //endregion
}
