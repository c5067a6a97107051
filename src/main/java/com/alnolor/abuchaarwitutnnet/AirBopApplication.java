package com.alnolor.abuchaarwitutnnet;

/**
 * Application base of AndromoApplication.
 */
public class AirBopApplication extends android.app.Application {
}
