/*
 * Keeps every license it is given, in arrival order, in a package-visible list that the caller
 * reads afterwards.
 */
package org.sonar.plugins.openedge.web;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.sonar.plugins.openedge.api.LicenseRegistration;

/**
 * Collects the licenses read from a license key.
 */
final class LicenseCollector implements Consumer<LicenseRegistration.License>
{
    final List<LicenseRegistration.License> licenses = new ArrayList<>();

    @Override
    public void accept(LicenseRegistration.License license) {
        licenses.add(license);
    }
}
