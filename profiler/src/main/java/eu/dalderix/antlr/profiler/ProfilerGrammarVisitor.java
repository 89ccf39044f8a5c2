package eu.dalderix.antlr.profiler;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * One method per parser rule, each taking that rule's context, with T as the value every visit
 * returns. A class implementing this directly must supply all of them, so extending the base
 * visitor is usually simpler.
 *
 * <p>A context's accept calls the matching method here when given this visitor type. Method names
 * follow rule names exactly, which is why visitCoverage_section_line keeps its underscores.
 */
public interface ProfilerGrammarVisitor<T> extends ParseTreeVisitor<T>
{
	T visitProfiler(ProfilerGrammarParser.ProfilerContext ctx);
	
	T visitDescription(ProfilerGrammarParser.DescriptionContext ctx);
	
	T visitJsonData(ProfilerGrammarParser.JsonDataContext ctx);
	
	T visitModuleData(ProfilerGrammarParser.ModuleDataContext ctx);
	
	T visitModuleDataLine(ProfilerGrammarParser.ModuleDataLineContext ctx);
	
	T visitCallTreeData(ProfilerGrammarParser.CallTreeDataContext ctx);
	
	T visitCallTreeDataLine(ProfilerGrammarParser.CallTreeDataLineContext ctx);
	
	T visitLineSummary(ProfilerGrammarParser.LineSummaryContext ctx);
	
	T visitLineSummaryLine(ProfilerGrammarParser.LineSummaryLineContext ctx);
	
	T visitTracingData(ProfilerGrammarParser.TracingDataContext ctx);
	
	T visitTracingDataLine(ProfilerGrammarParser.TracingDataLineContext ctx);
	
	T visitCoverageData(ProfilerGrammarParser.CoverageDataContext ctx);
	
	T visitCoverageSection(ProfilerGrammarParser.CoverageSectionContext ctx);
	
	T visitCoverage_section_line(ProfilerGrammarParser.Coverage_section_lineContext ctx);
	
	T visitCoverageData2(ProfilerGrammarParser.CoverageData2Context ctx);
	
	T visitCoverageSection2Line(ProfilerGrammarParser.CoverageSection2LineContext ctx);
	
	T visitStatisticsData(ProfilerGrammarParser.StatisticsDataContext ctx);
	
	T visitStats1Data(ProfilerGrammarParser.Stats1DataContext ctx);
	
	T visitStats2Data(ProfilerGrammarParser.Stats2DataContext ctx);
	
	T visitStats3Data(ProfilerGrammarParser.Stats3DataContext ctx);
	
	T visitStats4Data(ProfilerGrammarParser.Stats4DataContext ctx);
	
	T visitStats1Line(ProfilerGrammarParser.Stats1LineContext ctx);
	
	T visitStats2Line(ProfilerGrammarParser.Stats2LineContext ctx);
	
	T visitStats3Line(ProfilerGrammarParser.Stats3LineContext ctx);
	
	T visitStats4Line(ProfilerGrammarParser.Stats4LineContext ctx);
	
	T visitUserData(ProfilerGrammarParser.UserDataContext ctx);
	
	T visitUserDataLine(ProfilerGrammarParser.UserDataLineContext ctx);
}
