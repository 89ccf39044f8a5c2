/*
 * Mutable holder pairing a fixed project name with two line counts.
 */
package org.sonar.plugins.openedge.web;

final class ProjectCounts
{
    final String project;
    int ncloc;
    int oencloc;

    public ProjectCounts(String project) {
        this.project = project;
    }
}
