package eu.dalderix.antlr.proparse.checks;

/**
 * Callers only act on a Boolean.TRUE result; any other return value counts as no match.
 */
@FunctionalInterface
interface NodePairFunction {
    Object apply(Object node, Object parent);
}
