/*
 * Holds the intent action strings that start and stop AnimalService.
 */
package com.pelrario.fishinphone.service;

public class ServiceActions {
    public static String startAction = "com.pelrario.fishinphone.service.action.startforeground";
    public static String stopAction = "com.pelrario.fishinphone.service.action.stopforeground";
}
