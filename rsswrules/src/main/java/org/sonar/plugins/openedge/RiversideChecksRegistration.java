/*
 * Registers a fixed catalogue of OpenEdge analysis checks with a registrar supplied by the caller.
 * The register method logs one debug message. It then walks the array returned by ppCheckClasses
 * and passes each class to registerParserCheck. Last, it walks the array returned by
 * dbCheckClasses and passes each class to registerDumpFileCheck. Both arrays are hard-coded lists
 * of class literals, rebuilt on every call, so adding a check means adding its import and one
 * literal to the matching array. The class keeps no state apart from its static logger, and
 * calling register more than once repeats every registration.
 */
package org.sonar.plugins.openedge;

import eu.dalderix.antlr.proparse.checks.AbbreviatedKeywords;
import eu.dalderix.antlr.proparse.checks.AbbreviatedTableName;
import eu.dalderix.antlr.proparse.checks.AscendingFunction;
import eu.dalderix.antlr.proparse.checks.AvoidFortranOperators;
import eu.dalderix.antlr.proparse.checks.AvoidNoError;
import eu.dalderix.antlr.proparse.checks.BackslashCurlyBrace;
import eu.dalderix.antlr.proparse.checks.BackslashInIncludeFile;
import eu.dalderix.antlr.proparse.checks.BackslashInString;
import eu.dalderix.antlr.proparse.checks.BlockLabel;
import eu.dalderix.antlr.proparse.checks.BufferUsage;
import eu.dalderix.antlr.proparse.checks.BufferUsageInWhereClause;
import eu.dalderix.antlr.proparse.checks.ClassNameCasing;
import eu.dalderix.antlr.proparse.checks.ClassNamingConvention;
import eu.dalderix.antlr.proparse.checks.ClassNoPackage;
import eu.dalderix.antlr.proparse.checks.ColonForBlock;
import eu.dalderix.antlr.proparse.checks.ColonTTrim;
import eu.dalderix.antlr.proparse.checks.CommentTracker;
import eu.dalderix.antlr.proparse.checks.CommentedOutCode;
import eu.dalderix.antlr.proparse.checks.CompileTimeArguments;
import eu.dalderix.antlr.proparse.checks.DefaultImplementationForProperty;
import eu.dalderix.antlr.proparse.checks.DefaultWidgetName;
import eu.dalderix.antlr.proparse.checks.DefineVariableBlock;
import eu.dalderix.antlr.proparse.checks.DisableTriggers;
import eu.dalderix.antlr.proparse.checks.DosKeyword;
import eu.dalderix.antlr.proparse.checks.DotComment;
import eu.dalderix.antlr.proparse.checks.DuplicateCase;
import eu.dalderix.antlr.proparse.checks.DynamicObjectLeak;
import eu.dalderix.antlr.proparse.checks.EmptyBlock;
import eu.dalderix.antlr.proparse.checks.EmptyFieldsList;
import eu.dalderix.antlr.proparse.checks.EmptyStatement;
import eu.dalderix.antlr.proparse.checks.EndType;
import eu.dalderix.antlr.proparse.checks.EnforceFortranOperators;
import eu.dalderix.antlr.proparse.checks.ErrorHandlingDirective;
import eu.dalderix.antlr.proparse.checks.ExpressionNoEffect;
import eu.dalderix.antlr.proparse.checks.ExtraCharactersInIdentifier;
import eu.dalderix.antlr.proparse.checks.FieldUsage;
import eu.dalderix.antlr.proparse.checks.FindFirst;
import eu.dalderix.antlr.proparse.checks.FindNoError;
import eu.dalderix.antlr.proparse.checks.ForFirstBy;
import eu.dalderix.antlr.proparse.checks.FunctionNamingConvention;
import eu.dalderix.antlr.proparse.checks.GlobalDefine;
import eu.dalderix.antlr.proparse.checks.GlobalSharedVariable;
import eu.dalderix.antlr.proparse.checks.GroovyTemplate;
import eu.dalderix.antlr.proparse.checks.HiddenVariable;
import eu.dalderix.antlr.proparse.checks.I18NLength;
import eu.dalderix.antlr.proparse.checks.IncludeNameCasing;
import eu.dalderix.antlr.proparse.checks.IndentationCheck;
import eu.dalderix.antlr.proparse.checks.IndexUsage;
import eu.dalderix.antlr.proparse.checks.IndexUsageV2;
import eu.dalderix.antlr.proparse.checks.InvalidUseIndex;
import eu.dalderix.antlr.proparse.checks.JsonWriteLongchar;
import eu.dalderix.antlr.proparse.checks.KeywordCase;
import eu.dalderix.antlr.proparse.checks.KeywordMatch;
import eu.dalderix.antlr.proparse.checks.LinesTooLong;
import eu.dalderix.antlr.proparse.checks.LogRethrowException;
import eu.dalderix.antlr.proparse.checks.LongStrings;
import eu.dalderix.antlr.proparse.checks.LowerCaseKeywords;
import eu.dalderix.antlr.proparse.checks.MemptrLeak;
import eu.dalderix.antlr.proparse.checks.MethodHasTooManyParameters;
import eu.dalderix.antlr.proparse.checks.NestedComments;
import eu.dalderix.antlr.proparse.checks.NestedDo;
import eu.dalderix.antlr.proparse.checks.NoInitialDefaultValue;
import eu.dalderix.antlr.proparse.checks.NoReturnInFinally;
import eu.dalderix.antlr.proparse.checks.NoReturnInFuncOrMethod;
import eu.dalderix.antlr.proparse.checks.NoRoutineInLoop;
import eu.dalderix.antlr.proparse.checks.NoRoutineInWhere;
import eu.dalderix.antlr.proparse.checks.NoUndo;
import eu.dalderix.antlr.proparse.checks.NoWait;
import eu.dalderix.antlr.proparse.checks.OfLink;
import eu.dalderix.antlr.proparse.checks.OneStatementPerLine;
import eu.dalderix.antlr.proparse.checks.OutdatedDigest;
import eu.dalderix.antlr.proparse.checks.PublicVariable;
import eu.dalderix.antlr.proparse.checks.ReadkeyKeyword;
import eu.dalderix.antlr.proparse.checks.RecidKeyword;
import eu.dalderix.antlr.proparse.checks.RedundantCast;
import eu.dalderix.antlr.proparse.checks.RedundantCatch;
import eu.dalderix.antlr.proparse.checks.ReturnError;
import eu.dalderix.antlr.proparse.checks.SerializableError;
import eu.dalderix.antlr.proparse.checks.ShareLock;
import eu.dalderix.antlr.proparse.checks.SharedVariable;
import eu.dalderix.antlr.proparse.checks.SortAccessAnalyzer;
import eu.dalderix.antlr.proparse.checks.SortAccessWholeIndexAnalyzer;
import eu.dalderix.antlr.proparse.checks.SplitCommaSeparatedStrings;
import eu.dalderix.antlr.proparse.checks.StatementOrder;
import eu.dalderix.antlr.proparse.checks.StringAttribute;
import eu.dalderix.antlr.proparse.checks.SubstituteLongChar;
import eu.dalderix.antlr.proparse.checks.SubstituteParameters;
import eu.dalderix.antlr.proparse.checks.TableScanAndWhere;
import eu.dalderix.antlr.proparse.checks.TableUsage;
import eu.dalderix.antlr.proparse.checks.TabsIndent;
import eu.dalderix.antlr.proparse.checks.TempTableSortAccessWholeIndexAnalyzer;
import eu.dalderix.antlr.proparse.checks.TempTableWholeIndexAnalyzer;
import eu.dalderix.antlr.proparse.checks.ToDoTracker;
import eu.dalderix.antlr.proparse.checks.TooManyParameters;
import eu.dalderix.antlr.proparse.checks.TrailingWhitespace;
import eu.dalderix.antlr.proparse.checks.UnaryPlus;
import eu.dalderix.antlr.proparse.checks.UndefinedNamedInclude;
import eu.dalderix.antlr.proparse.checks.UndoWithoutOption;
import eu.dalderix.antlr.proparse.checks.UnixKeyword;
import eu.dalderix.antlr.proparse.checks.UnquotedParameterOsCommand;
import eu.dalderix.antlr.proparse.checks.UnusedBuffer;
import eu.dalderix.antlr.proparse.checks.UnusedParameter;
import eu.dalderix.antlr.proparse.checks.UnusedVariable;
import eu.dalderix.antlr.proparse.checks.UpperCaseKeywords;
import eu.dalderix.antlr.proparse.checks.UseIndex;
import eu.dalderix.antlr.proparse.checks.UsingStars;
import eu.dalderix.antlr.proparse.checks.VariableAssignedButNotRead;
import eu.dalderix.antlr.proparse.checks.VariableOverflow;
import eu.dalderix.antlr.proparse.checks.VariableReadButNotAssigned;
import eu.dalderix.antlr.proparse.checks.WhereCanDo;
import eu.dalderix.antlr.proparse.checks.WhereClauseVariableChanged;
import eu.dalderix.antlr.proparse.checks.WholeIndexAnalyzer;
import eu.dalderix.antlr.proparse.checks.WorkTableKeyword;
import eu.dalderix.antlr.proparse.checks.WrongAssignWhen;
import eu.dalderix.database.checks.DefaultArea;
import eu.dalderix.database.checks.DefaultSqlWidthAnalyzer;
import eu.dalderix.database.checks.ExtentsAnalyzer;
import eu.dalderix.database.checks.NoIndexes;
import eu.dalderix.database.checks.ObjectNaming;
import eu.dalderix.database.checks.TooManyIndexes;
import eu.dalderix.xref.checks.XPathAnalyzer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.plugins.openedge.api.CheckRegistration;
import org.sonar.plugins.openedge.api.checks.OpenEdgeDumpFileCheck;
import org.sonar.plugins.openedge.api.checks.OpenEdgeProparseCheck;

/**
 * The list of checks is statically defined in this class.
 */
public class RiversideChecksRegistration implements CheckRegistration {
  /**
   * Static, so every instance shares one logger, which is named after this class; the register
   * method uses it only for a single debug line.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(RiversideChecksRegistration.class);

  /**
   * Registers every parser check before any dump file check, one registrar call per array element.
   * The loops pass class objects, not instances, and do not filter, so a class listed twice in an
   * array would be handed to the registrar twice. An exception thrown by any registrar call stops
   * the method right there, and later classes, including the whole dump file list, stay
   * unregistered.
   */
  @Override
  public void register(Registrar registrar) {
    // Passing the Class object as an SLF4J placeholder argument means the message is formatted
    // only when debug logging is enabled. The text then shows the Class's toString form, which
    // starts with "class " and then the fully qualified name.
    LOGGER.debug("Registering CheckRegistrar {}", RiversideChecksRegistration.class);

    // Each call to ppCheckClasses returns a newly created array, so this loop works on its own
    // copy of the list and cannot disturb any other caller.
    for (Class<? extends OpenEdgeProparseCheck> clz : ppCheckClasses()) {
      // The registrar receives the class literal exactly as it appears in the array, so
      // registration order follows array order.
      registrar.registerParserCheck(clz);
    }

    // This loop starts only after every parser check has been registered without an exception,
    // because it sits after the first loop in the same method.
    for (Class<? extends OpenEdgeDumpFileCheck> clz : dbCheckClasses()) {
      // Dump file checks go through their own registrar method. The loop variable is typed to
      // OpenEdgeDumpFileCheck, which keeps these classes apart from the parser checks in the loop
      // above.
      registrar.registerDumpFileCheck(clz);
    }
  }

  /**
   * Java forbids creating an array of a parameterized type such as Class<? extends
   * OpenEdgeProparseCheck>. The method therefore builds a raw Class array and returns it under
   * this typed signature, which is why both raw and unchecked warnings are suppressed. The method
   * is public and static, so callers can read the list without creating a registration object.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static Class<? extends OpenEdgeProparseCheck>[] ppCheckClasses() {
    // Because the array is raw, the compiler does not check that each literal here really extends
    // OpenEdgeProparseCheck. Anyone adding an entry has to make sure of that type themselves, or a
    // wrong class only shows up later, wherever the element is used as a parser check. Entries are
    // kept roughly in alphabetical order, although not strictly: ColonTTrim comes before
    // ColonForBlock, and XPathAnalyzer, imported from the xref checks package rather than the
    // proparse one, sits at the very end. Removing a literal from this list is enough to stop that
    // check from being registered, although its import would then be left unused.
    return new Class[] {AbbreviatedKeywords.class, AbbreviatedTableName.class,
                        AscendingFunction.class, AvoidFortranOperators.class,
                        AvoidNoError.class, BackslashCurlyBrace.class,
                        BackslashInIncludeFile.class, BackslashInString.class,
                        BlockLabel.class, BufferUsage.class,
                        BufferUsageInWhereClause.class, ClassNameCasing.class,
                        ClassNamingConvention.class, ClassNoPackage.class,
                        ColonTTrim.class, ColonForBlock.class,
                        CommentTracker.class, CommentedOutCode.class,
                        CompileTimeArguments.class,
                        DefaultImplementationForProperty.class,
                        DefaultWidgetName.class, DefineVariableBlock.class,
                        DisableTriggers.class, DosKeyword.class,
                        DotComment.class, DuplicateCase.class,
                        DynamicObjectLeak.class, EmptyBlock.class,
                        EmptyFieldsList.class, EmptyStatement.class,
                        EnforceFortranOperators.class, EndType.class,
                        ErrorHandlingDirective.class, ExpressionNoEffect.class,
                        ExtraCharactersInIdentifier.class, FieldUsage.class,
                        FindFirst.class, FindNoError.class, ForFirstBy.class,
                        FunctionNamingConvention.class, GlobalDefine.class,
                        GlobalSharedVariable.class, GroovyTemplate.class,
                        HiddenVariable.class, I18NLength.class,
                        IncludeNameCasing.class, IndentationCheck.class,
                        IndexUsage.class, IndexUsageV2.class,
                        InvalidUseIndex.class, JsonWriteLongchar.class,
                        KeywordCase.class, KeywordMatch.class, LinesTooLong.class,
                        LogRethrowException.class, LongStrings.class,
                        LowerCaseKeywords.class, MemptrLeak.class,
                        MethodHasTooManyParameters.class, NestedComments.class,
                        NestedDo.class, NoInitialDefaultValue.class,
                        NoReturnInFinally.class, NoReturnInFuncOrMethod.class,
                        NoRoutineInLoop.class, NoRoutineInWhere.class,
                        NoUndo.class, NoWait.class, OfLink.class,
                        OneStatementPerLine.class, OutdatedDigest.class,
                        PublicVariable.class, ReadkeyKeyword.class,
                        RecidKeyword.class, RedundantCast.class, RedundantCatch.class,
                        ReturnError.class, SerializableError.class,
                        ShareLock.class, SharedVariable.class,
                        SortAccessAnalyzer.class, SortAccessWholeIndexAnalyzer.class,
                        SplitCommaSeparatedStrings.class, StatementOrder.class,
                        StringAttribute.class, SubstituteLongChar.class,
                        SubstituteParameters.class, TableScanAndWhere.class,
                        TableUsage.class, TabsIndent.class, TempTableSortAccessWholeIndexAnalyzer.class,
                        TempTableWholeIndexAnalyzer.class, ToDoTracker.class,
                        TooManyParameters.class, TrailingWhitespace.class,
                        UnaryPlus.class, UndefinedNamedInclude.class,
                        UndoWithoutOption.class, UnixKeyword.class,
                        UnquotedParameterOsCommand.class, UnusedBuffer.class,
                        UnusedParameter.class, UnusedVariable.class,
                        UpperCaseKeywords.class, UseIndex.class, UsingStars.class,
                        VariableAssignedButNotRead.class, VariableOverflow.class,
                        VariableReadButNotAssigned.class, WhereCanDo.class,
                        WhereClauseVariableChanged.class, WholeIndexAnalyzer.class,
                        WorkTableKeyword.class, WrongAssignWhen.class,
                        XPathAnalyzer.class};
  }

  /**
   * Uses the same raw-array workaround as ppCheckClasses, this time for checks whose registrar
   * type is OpenEdgeDumpFileCheck. The unchecked suppression likewise hides any mismatch between a
   * listed class and that element type.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static Class<? extends OpenEdgeDumpFileCheck>[] dbCheckClasses() {
    // Lists the six checks imported from the database checks package, in alphabetical order. A new
    // dump file check needs its import above and a literal in this array; putting it in
    // ppCheckClasses instead would send it through registerParserCheck.
    return new Class[] {DefaultArea.class, DefaultSqlWidthAnalyzer.class,
                        ExtentsAnalyzer.class, NoIndexes.class,
                        ObjectNaming.class, TooManyIndexes.class};
  }
}
