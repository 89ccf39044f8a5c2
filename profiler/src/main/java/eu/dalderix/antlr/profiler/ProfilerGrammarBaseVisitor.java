package eu.dalderix.antlr.profiler;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * Does nothing itself except walk the parse tree. Subclass it and override only the rules whose
 * data you need. Every rule left alone still descends into its children, so nested lines are still
 * reached.
 *
 * <p>visitChildren visits the children left to right and folds their results through
 * aggregateResult, which by default keeps the last child's value. A node with no children
 * returns defaultResult(), which is null unless overridden. An override that skips
 * visitChildren stops the walk below that node.
 */
public class ProfilerGrammarBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements ProfilerGrammarVisitor<T>
{
	@Override public T visitProfiler(ProfilerGrammarParser.ProfilerContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitDescription(ProfilerGrammarParser.DescriptionContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitJsonData(ProfilerGrammarParser.JsonDataContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitModuleData(ProfilerGrammarParser.ModuleDataContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitModuleDataLine(ProfilerGrammarParser.ModuleDataLineContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitCallTreeData(ProfilerGrammarParser.CallTreeDataContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitCallTreeDataLine(ProfilerGrammarParser.CallTreeDataLineContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitLineSummary(ProfilerGrammarParser.LineSummaryContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitLineSummaryLine(ProfilerGrammarParser.LineSummaryLineContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitTracingData(ProfilerGrammarParser.TracingDataContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitTracingDataLine(ProfilerGrammarParser.TracingDataLineContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitCoverageData(ProfilerGrammarParser.CoverageDataContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitCoverageSection(ProfilerGrammarParser.CoverageSectionContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitCoverage_section_line(ProfilerGrammarParser.Coverage_section_lineContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitCoverageData2(ProfilerGrammarParser.CoverageData2Context ctx) { return visitChildren(ctx); }
	
	@Override public T visitCoverageSection2Line(ProfilerGrammarParser.CoverageSection2LineContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitStatisticsData(ProfilerGrammarParser.StatisticsDataContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitStats1Data(ProfilerGrammarParser.Stats1DataContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitStats2Data(ProfilerGrammarParser.Stats2DataContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitStats3Data(ProfilerGrammarParser.Stats3DataContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitStats4Data(ProfilerGrammarParser.Stats4DataContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitStats1Line(ProfilerGrammarParser.Stats1LineContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitStats2Line(ProfilerGrammarParser.Stats2LineContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitStats3Line(ProfilerGrammarParser.Stats3LineContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitStats4Line(ProfilerGrammarParser.Stats4LineContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitUserData(ProfilerGrammarParser.UserDataContext ctx) { return visitChildren(ctx); }
	
	@Override public T visitUserDataLine(ProfilerGrammarParser.UserDataLineContext ctx) { return visitChildren(ctx); }
}
