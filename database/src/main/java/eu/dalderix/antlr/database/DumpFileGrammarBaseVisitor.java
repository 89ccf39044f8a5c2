package eu.dalderix.antlr.database;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * This class provides an empty implementation of {@link DumpFileGrammarVisitor},
 * which can be extended to create a visitor which only needs to handle a subset
 * of the available methods.
 *
 * <p>Every method here returns visitChildren(ctx). That visits the children in order and passes
 * each result to aggregateResult. The default aggregateResult keeps only the newest value, so
 * a caller gets the result of the last child visited and all earlier ones are dropped. A
 * subclass that needs values from several children must override aggregateResult or collect
 * them itself. A context with no children gives defaultResult(), which is null unless a
 * subclass overrides it.
 *
 * <p>visitChildren reads ctx.getChildCount() straight away, so a null ctx throws
 * NullPointerException in every method of this class. No method here checks for null.
 *
 * <p>A non-null result does not stop the walk. shouldVisitNextChild returns true by default, so
 * the remaining siblings are still visited, and their results replace this one in the parent's
 * aggregate. To stop early, a subclass overrides shouldVisitNextChild and tests the aggregate
 * gathered so far.
 *
 * <p>Dispatch goes through ctx.accept(visitor), which calls the method typed for that exact
 * context class. Overriding only a few methods is enough: every context without an override
 * still reaches its children through the defaults here.
 *
 * <p>An override that neither calls super nor visitChildren ends the walk at that node. None of
 * the contexts nested under it are visited unless the override descends into them itself. This
 * is the usual way to skip a whole subtree.
 *
 * <p>Each context class here has exactly one method. A subclass that handles one context class
 * gets no calls for another, however alike their names are. Both need their own override.
 *
 * <p>These methods take no locks and touch no state, and this class declares no fields. One
 * instance can walk several trees one after another. A subclass that adds fields to build
 * results must clear them between walks, or results from the previous tree carry over.
 *
 * <p>With T as Void, every method returns null and the walk runs only for its side effects.
 * Subclasses should then return null, or super's result, from their overrides.
 *
 * <p>When a subclass overrides a method and still wants the nested contexts visited, it calls
 * super.visitX(ctx) or visitChildren(ctx). Only a value it returns itself replaces the
 * aggregated child result.
 *
 * <p>An override can run its own logic before or after visitChildren. Either way, the parent
 * receives the override's return value, not the children's aggregate, unless the override
 * returns that aggregate.
 *
 * <p>Once the root visit returns, its value comes only from what each level passed up. With no
 * overrides anywhere, that value is null whenever the last leaf yields defaultResult().
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public class DumpFileGrammarBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements DumpFileGrammarVisitor<T> {
	@Override public T visitDump(DumpFileGrammarParser.DumpContext ctx) { return visitChildren(ctx); }
	@Override public T visitDump_type(DumpFileGrammarParser.Dump_typeContext ctx) { return visitChildren(ctx); }
	@Override public T visitAnnotation(DumpFileGrammarParser.AnnotationContext ctx) { return visitChildren(ctx); }
	@Override public T visitAddDatabase(DumpFileGrammarParser.AddDatabaseContext ctx) { return visitChildren(ctx); }
	@Override public T visitDbName(DumpFileGrammarParser.DbNameContext ctx) { return visitChildren(ctx); }
	@Override public T visitDbParams(DumpFileGrammarParser.DbParamsContext ctx) { return visitChildren(ctx); }
	@Override public T visitDbMisc(DumpFileGrammarParser.DbMiscContext ctx) { return visitChildren(ctx); }
	@Override public T visitDbDriverName(DumpFileGrammarParser.DbDriverNameContext ctx) { return visitChildren(ctx); }
	@Override public T visitDbDriverVersion(DumpFileGrammarParser.DbDriverVersionContext ctx) { return visitChildren(ctx); }
	@Override public T visitDbEscapeChar(DumpFileGrammarParser.DbEscapeCharContext ctx) { return visitChildren(ctx); }
	@Override public T visitDbDriverChars(DumpFileGrammarParser.DbDriverCharsContext ctx) { return visitChildren(ctx); }
	@Override public T visitDbDbmsVersion(DumpFileGrammarParser.DbDbmsVersionContext ctx) { return visitChildren(ctx); }
	@Override public T visitDbDsrvrVersion(DumpFileGrammarParser.DbDsrvrVersionContext ctx) { return visitChildren(ctx); }
	@Override public T visitDbProgressVersion(DumpFileGrammarParser.DbProgressVersionContext ctx) { return visitChildren(ctx); }
	@Override public T visitDbDsrvrMisc(DumpFileGrammarParser.DbDsrvrMiscContext ctx) { return visitChildren(ctx); }
	@Override public T visitDbCodepageName(DumpFileGrammarParser.DbCodepageNameContext ctx) { return visitChildren(ctx); }
	@Override public T visitDbCollationName(DumpFileGrammarParser.DbCollationNameContext ctx) { return visitChildren(ctx); }
	@Override public T visitAddSequence(DumpFileGrammarParser.AddSequenceContext ctx) { return visitChildren(ctx); }
	@Override public T visitSeqMultitenant(DumpFileGrammarParser.SeqMultitenantContext ctx) { return visitChildren(ctx); }
	@Override public T visitSeqInitial(DumpFileGrammarParser.SeqInitialContext ctx) { return visitChildren(ctx); }
	@Override public T visitSeqIncrement(DumpFileGrammarParser.SeqIncrementContext ctx) { return visitChildren(ctx); }
	@Override public T visitSeqCycleOnLimit(DumpFileGrammarParser.SeqCycleOnLimitContext ctx) { return visitChildren(ctx); }
	@Override public T visitSeqMinVal(DumpFileGrammarParser.SeqMinValContext ctx) { return visitChildren(ctx); }
	@Override public T visitSeqMaxVal(DumpFileGrammarParser.SeqMaxValContext ctx) { return visitChildren(ctx); }
	@Override public T visitSeqForeignName(DumpFileGrammarParser.SeqForeignNameContext ctx) { return visitChildren(ctx); }
	@Override public T visitSeqForeignOwner(DumpFileGrammarParser.SeqForeignOwnerContext ctx) { return visitChildren(ctx); }
	@Override public T visitSeqMisc(DumpFileGrammarParser.SeqMiscContext ctx) { return visitChildren(ctx); }
	@Override public T visitAddTable(DumpFileGrammarParser.AddTableContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableMultitenant(DumpFileGrammarParser.TableMultitenantContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableArea(DumpFileGrammarParser.TableAreaContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableNoDefaultArea(DumpFileGrammarParser.TableNoDefaultAreaContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableCanCreate(DumpFileGrammarParser.TableCanCreateContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableCanDelete(DumpFileGrammarParser.TableCanDeleteContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableCanRead(DumpFileGrammarParser.TableCanReadContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableCanWrite(DumpFileGrammarParser.TableCanWriteContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableCanDump(DumpFileGrammarParser.TableCanDumpContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableCanLoad(DumpFileGrammarParser.TableCanLoadContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableLabel(DumpFileGrammarParser.TableLabelContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableLabelSA(DumpFileGrammarParser.TableLabelSAContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableDescription(DumpFileGrammarParser.TableDescriptionContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableValExp(DumpFileGrammarParser.TableValExpContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableValMsg(DumpFileGrammarParser.TableValMsgContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableValMsgSA(DumpFileGrammarParser.TableValMsgSAContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableFrozen(DumpFileGrammarParser.TableFrozenContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableHidden(DumpFileGrammarParser.TableHiddenContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableDumpName(DumpFileGrammarParser.TableDumpNameContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableForeignFlags(DumpFileGrammarParser.TableForeignFlagsContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableForeignFormat(DumpFileGrammarParser.TableForeignFormatContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableForeignGlobal(DumpFileGrammarParser.TableForeignGlobalContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableForeignId(DumpFileGrammarParser.TableForeignIdContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableForeignLocal(DumpFileGrammarParser.TableForeignLocalContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableForeignName(DumpFileGrammarParser.TableForeignNameContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableForeignNumber(DumpFileGrammarParser.TableForeignNumberContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableForeignOwner(DumpFileGrammarParser.TableForeignOwnerContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableForeignSize(DumpFileGrammarParser.TableForeignSizeContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableForeignType(DumpFileGrammarParser.TableForeignTypeContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableForeignRecid(DumpFileGrammarParser.TableForeignRecidContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableIndexFreeFld(DumpFileGrammarParser.TableIndexFreeFldContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableRecidColNo(DumpFileGrammarParser.TableRecidColNoContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableQualifier(DumpFileGrammarParser.TableQualifierContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableHiddenFlds(DumpFileGrammarParser.TableHiddenFldsContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableRecidFieldName(DumpFileGrammarParser.TableRecidFieldNameContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableFldNamesList(DumpFileGrammarParser.TableFldNamesListContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableDbLinkName(DumpFileGrammarParser.TableDbLinkNameContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableMisc(DumpFileGrammarParser.TableMiscContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableCategory(DumpFileGrammarParser.TableCategoryContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableIsPartitioned(DumpFileGrammarParser.TableIsPartitionedContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableBufferPool(DumpFileGrammarParser.TableBufferPoolContext ctx) { return visitChildren(ctx); }
	@Override public T visitEncryption(DumpFileGrammarParser.EncryptionContext ctx) { return visitChildren(ctx); }
	@Override public T visitCipherName(DumpFileGrammarParser.CipherNameContext ctx) { return visitChildren(ctx); }
	@Override public T visitTableTrigger(DumpFileGrammarParser.TableTriggerContext ctx) { return visitChildren(ctx); }
	@Override public T visitUpdateTable(DumpFileGrammarParser.UpdateTableContext ctx) { return visitChildren(ctx); }
	@Override public T visitDropTable(DumpFileGrammarParser.DropTableContext ctx) { return visitChildren(ctx); }
	@Override public T visitAddField(DumpFileGrammarParser.AddFieldContext ctx) { return visitChildren(ctx); }
	@Override public T visitUpdateField(DumpFileGrammarParser.UpdateFieldContext ctx) { return visitChildren(ctx); }
	@Override public T visitRenameField(DumpFileGrammarParser.RenameFieldContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldDescription(DumpFileGrammarParser.FieldDescriptionContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldFormat(DumpFileGrammarParser.FieldFormatContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldFormatSA(DumpFileGrammarParser.FieldFormatSAContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldInitial(DumpFileGrammarParser.FieldInitialContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldInitialSA(DumpFileGrammarParser.FieldInitialSAContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldLabel(DumpFileGrammarParser.FieldLabelContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldLabelSA(DumpFileGrammarParser.FieldLabelSAContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldPosition(DumpFileGrammarParser.FieldPositionContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldLobArea(DumpFileGrammarParser.FieldLobAreaContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldLobBytes(DumpFileGrammarParser.FieldLobBytesContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldLobSize(DumpFileGrammarParser.FieldLobSizeContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldMaxWidth(DumpFileGrammarParser.FieldMaxWidthContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldSqlWith(DumpFileGrammarParser.FieldSqlWithContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldClobCodepage(DumpFileGrammarParser.FieldClobCodepageContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldClobCollation(DumpFileGrammarParser.FieldClobCollationContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldClobType(DumpFileGrammarParser.FieldClobTypeContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldViewAs(DumpFileGrammarParser.FieldViewAsContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldColumnLabel(DumpFileGrammarParser.FieldColumnLabelContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldColumnLabelSA(DumpFileGrammarParser.FieldColumnLabelSAContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldCanRead(DumpFileGrammarParser.FieldCanReadContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldCanWrite(DumpFileGrammarParser.FieldCanWriteContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldValExp(DumpFileGrammarParser.FieldValExpContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldValMsg(DumpFileGrammarParser.FieldValMsgContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldValMsgSA(DumpFileGrammarParser.FieldValMsgSAContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldHelp(DumpFileGrammarParser.FieldHelpContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldHelpSA(DumpFileGrammarParser.FieldHelpSAContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldExtent(DumpFileGrammarParser.FieldExtentContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldDecimals(DumpFileGrammarParser.FieldDecimalsContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldLength(DumpFileGrammarParser.FieldLengthContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldOrder(DumpFileGrammarParser.FieldOrderContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldMandatory(DumpFileGrammarParser.FieldMandatoryContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldNullAllowed(DumpFileGrammarParser.FieldNullAllowedContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldCaseSensitive(DumpFileGrammarParser.FieldCaseSensitiveContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldForeignPos(DumpFileGrammarParser.FieldForeignPosContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldForeignSize(DumpFileGrammarParser.FieldForeignSizeContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldForeignBits(DumpFileGrammarParser.FieldForeignBitsContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldForeignCode(DumpFileGrammarParser.FieldForeignCodeContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldForeignId(DumpFileGrammarParser.FieldForeignIdContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldForeignName(DumpFileGrammarParser.FieldForeignNameContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldForeignRetrieve(DumpFileGrammarParser.FieldForeignRetrieveContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldForeignScale(DumpFileGrammarParser.FieldForeignScaleContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldForeignSpacing(DumpFileGrammarParser.FieldForeignSpacingContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldForeignType(DumpFileGrammarParser.FieldForeignTypeContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldForeignXpos(DumpFileGrammarParser.FieldForeignXposContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldForeignSep(DumpFileGrammarParser.FieldForeignSepContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldForeignAllocated(DumpFileGrammarParser.FieldForeignAllocatedContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldForeignMaximum(DumpFileGrammarParser.FieldForeignMaximumContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldDataserverPrecision(DumpFileGrammarParser.FieldDataserverPrecisionContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldDataserverScale(DumpFileGrammarParser.FieldDataserverScaleContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldDataserverLength(DumpFileGrammarParser.FieldDataserverLengthContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldDataserverMisc(DumpFileGrammarParser.FieldDataserverMiscContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldDataserverShadow(DumpFileGrammarParser.FieldDataserverShadowContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldShadowCol(DumpFileGrammarParser.FieldShadowColContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldQuotedName(DumpFileGrammarParser.FieldQuotedNameContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldMiscProperties(DumpFileGrammarParser.FieldMiscPropertiesContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldShadowName(DumpFileGrammarParser.FieldShadowNameContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldMisc(DumpFileGrammarParser.FieldMiscContext ctx) { return visitChildren(ctx); }
	@Override public T visitFieldTrigger(DumpFileGrammarParser.FieldTriggerContext ctx) { return visitChildren(ctx); }
	@Override public T visitDropField(DumpFileGrammarParser.DropFieldContext ctx) { return visitChildren(ctx); }
	@Override public T visitAddIndex(DumpFileGrammarParser.AddIndexContext ctx) { return visitChildren(ctx); }
	@Override public T visitIndexIsLocal(DumpFileGrammarParser.IndexIsLocalContext ctx) { return visitChildren(ctx); }
	@Override public T visitIndexArea(DumpFileGrammarParser.IndexAreaContext ctx) { return visitChildren(ctx); }
	@Override public T visitIndexUnique(DumpFileGrammarParser.IndexUniqueContext ctx) { return visitChildren(ctx); }
	@Override public T visitIndexInactive(DumpFileGrammarParser.IndexInactiveContext ctx) { return visitChildren(ctx); }
	@Override public T visitIndexPrimary(DumpFileGrammarParser.IndexPrimaryContext ctx) { return visitChildren(ctx); }
	@Override public T visitIndexWord(DumpFileGrammarParser.IndexWordContext ctx) { return visitChildren(ctx); }
	@Override public T visitIndexDescription(DumpFileGrammarParser.IndexDescriptionContext ctx) { return visitChildren(ctx); }
	@Override public T visitIndexNumber(DumpFileGrammarParser.IndexNumberContext ctx) { return visitChildren(ctx); }
	@Override public T visitIndexForeignName(DumpFileGrammarParser.IndexForeignNameContext ctx) { return visitChildren(ctx); }
	@Override public T visitIndexForeignType(DumpFileGrammarParser.IndexForeignTypeContext ctx) { return visitChildren(ctx); }
	@Override public T visitIndexRecid(DumpFileGrammarParser.IndexRecidContext ctx) { return visitChildren(ctx); }
	@Override public T visitIndexField(DumpFileGrammarParser.IndexFieldContext ctx) { return visitChildren(ctx); }
	@Override public T visitRenameIndex(DumpFileGrammarParser.RenameIndexContext ctx) { return visitChildren(ctx); }
	@Override public T visitUpdateIndex(DumpFileGrammarParser.UpdateIndexContext ctx) { return visitChildren(ctx); }
	@Override public T visitUpdateIndexBP(DumpFileGrammarParser.UpdateIndexBPContext ctx) { return visitChildren(ctx); }
	@Override public T visitDropIndex(DumpFileGrammarParser.DropIndexContext ctx) { return visitChildren(ctx); }
	@Override public T visitAddConstraint(DumpFileGrammarParser.AddConstraintContext ctx) { return visitChildren(ctx); }
	@Override public T visitConstraintUnique(DumpFileGrammarParser.ConstraintUniqueContext ctx) { return visitChildren(ctx); }
	@Override public T visitConstraintPrimary(DumpFileGrammarParser.ConstraintPrimaryContext ctx) { return visitChildren(ctx); }
	@Override public T visitConstraintPrimaryClustered(DumpFileGrammarParser.ConstraintPrimaryClusteredContext ctx) { return visitChildren(ctx); }
	@Override public T visitConstraintCheck(DumpFileGrammarParser.ConstraintCheckContext ctx) { return visitChildren(ctx); }
	@Override public T visitConstraintDefault(DumpFileGrammarParser.ConstraintDefaultContext ctx) { return visitChildren(ctx); }
	@Override public T visitConstraintClustered(DumpFileGrammarParser.ConstraintClusteredContext ctx) { return visitChildren(ctx); }
	@Override public T visitConstraintActive(DumpFileGrammarParser.ConstraintActiveContext ctx) { return visitChildren(ctx); }
	@Override public T visitConstraintInactive(DumpFileGrammarParser.ConstraintInactiveContext ctx) { return visitChildren(ctx); }
	@Override public T visitConstraintIndex(DumpFileGrammarParser.ConstraintIndexContext ctx) { return visitChildren(ctx); }
	@Override public T visitConstraintField(DumpFileGrammarParser.ConstraintFieldContext ctx) { return visitChildren(ctx); }
	@Override public T visitConstraintExpr(DumpFileGrammarParser.ConstraintExprContext ctx) { return visitChildren(ctx); }
	@Override public T visitFooter(DumpFileGrammarParser.FooterContext ctx) { return visitChildren(ctx); }
}
