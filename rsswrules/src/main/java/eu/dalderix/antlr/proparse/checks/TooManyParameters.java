package eu.dalderix.antlr.proparse.checks;

import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Former key of MethodHasTooManyParameters.
 */
@Rule(
    name = "Methods should not have too many parameters",
    priority = Priority.MAJOR,
    tags = {"rssw", "clumsy"},
    status = "DEPRECATED"
)
@SqaleConstantRemediation("20min")
public class TooManyParameters extends MethodHasTooManyParameters {
}
