package org.sonar.plugins.openedge.web;

/**
 * Lines of code of all projects of the server, and those in OpenEdge files.
 */
final class LineCounts
{
    int totalLines;
    int oeLines;
}
