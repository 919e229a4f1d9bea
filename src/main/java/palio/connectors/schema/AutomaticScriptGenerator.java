package palio.connectors.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import palio.connectors.schema.generators.AbstractSQLGenerator;

import torn.omea.utils.JavaUtils;

/**
 * Klasa generująca skrypty aktualizujące strukturę bazy danych w SQL, na
 * podstawie różnic pomiędzy aktualną strukturą (z bazy danych), a strukturą oczekiwaną (np. ze
 * schemy paliowej). <br>
 * <br>
 * Wywołanie metody {@link #generateUpdateScript(DatabaseSchema, DatabaseSchema, DatabaseSchema, AbstractSQLGenerator, SQLBatch, SchemaUpdateHints, ScriptGenerationConfiguration)}
 * z trzema schemami: oczekiwaną, bieżącą i docelową, powoduje wygenerowanie skryptów SQL
 * do przejścia ze schemy bieżącej do schemy docelowej.<br>
 * <br>
 * Operacje które mogą zostać wygenerowane do tej pory to:<br>
 * - dodawanie nowej tabeli (jeżeli nowa tabela odwołuje się do
 * nie istniejącej tabeli - to i tak nowa tabela zostanie stworzona, bez takich kolumn);<br>
 * - dodawanie kolumny,<br>
 * - usuwanie kolumny<br>
 * - zmiana nullable,<br>
 * - zmiana domyślnej wartości,<br>
 * - zmiana typu kolumny,<br>
 * - usuwanie tabeli,<br>
 *
 */
public class AutomaticScriptGenerator
{
	/**
	 * An SQL literal, quotes included, used as the fill value when a boolean column becomes NOT
	 * NULL and no hint is given.
	 */
	private static final String DEFAULT_VALUE_FOR_BOOLEAN = "'N'";
	public static final boolean PUT_INDEXES_AT_END = true;
	public static final boolean PUT_FOREIGN_KEYS_AT_END = true;

	/**
	 * Metoda generująca skrypt tworzący nową schemę od podstaw.<br>
	 * Do wywołania metody:
	 * {@link #generateUpdateScript(DatabaseSchema, DatabaseSchema, DatabaseSchema, AbstractSQLGenerator, SQLBatch, SchemaUpdateHints, ScriptGenerationConfiguration)}
	 * z pierwszym i trzecim parametrem ustawionymi na null.
	 */
	public static void generateCreateScript(DatabaseSchema schemaToCreate,
											AbstractSQLGenerator generator,
											SQLBatch batch,
											SchemaUpdateHints updateHints,
											ScriptGenerationConfiguration configuration)
	{
		// With no expected and no real schema, nothing is ever dropped, because every drop
		// requires the object in expectedSchema. Everything in schemaToCreate is created.
		generateUpdateScript(
			null,
			schemaToCreate,
			null,
			generator,
			batch,
			updateHints,
			configuration);
	}

	/**
	 * Metoda do generowania skryptów SQL do aktualizacji schemy
	 *
	 * @param expectedSchema schema oczekiwana (np. ta opisana w schemie XML)
	 * @param finalSchema    schema docelowa do osiągnięcia (np. ta opisana w schemie XML)
	 * @param realSchema     schema bieżąca (np. ta z bazy danych, do zmodyfikowania)
	 * @param generator      generator SQL
	 * @param batch          batch do którego zostaną dopisane komendy SQL
	 * @param updateHints    podpowiedzi aktualizacji kolumn oraz globalne aktualizacje
	 * @param configuration  konfiguracja pomijanych tabel i sekwencji
	 */
	public static void generateUpdateScript(DatabaseSchema expectedSchema,
											DatabaseSchema finalSchema,
											DatabaseSchema realSchema,
											AbstractSQLGenerator generator,
											SQLBatch batch,
											SchemaUpdateHints updateHints,
											ScriptGenerationConfiguration configuration)
	{
		// Checked only when assertions are enabled. At least one schema is needed to derive the
		// others.
		assert expectedSchema != null || finalSchema != null || realSchema != null;

		// realSchema is always a copy, because the steps below mutate it to track the state after
		// each generated statement. With no real schema, expectedSchema is taken as what the
		// database holds. With neither, the database is treated as empty.
		realSchema = (realSchema != null) 			// realSchema - to co mamy w bazie
			? new DatabaseSchema(realSchema)
			: ((expectedSchema != null)
			? new DatabaseSchema(expectedSchema)	// jeżeli bazy nie ma, to za prawdziwą przyjmujemy expectedSchema
			: new DatabaseSchema());			// inicjujemy też jeżeli jest null

		// An empty final schema makes every table, column and sequence also listed in
		// expectedSchema a drop candidate.
		if (finalSchema == null)                     // brak schemy docelowej - wszystko do usunięcia
			finalSchema = new DatabaseSchema();

		// The order of the steps matters. Columns and constraints are dropped first, then tables,
		// then new tables are created, then columns are added or altered, then sequences. Global
		// updates come last, so they run against the final structure.
		generate_dropColumns(
			expectedSchema,
			finalSchema,
			realSchema,
			generator,
			batch,
			configuration);

		generate_dropTables(
			expectedSchema,
			finalSchema,
			realSchema,
			generator,
			batch,
			configuration);

		generate_createTables(
			realSchema,
			finalSchema,
			generator,
			batch,
			configuration);

		generate_alterColumns(
			realSchema,
			finalSchema,
			generator,
			batch,
			updateHints,
			configuration);

		generate_sequences(
			expectedSchema,
			finalSchema,
			realSchema,
			generator,
			batch,
			configuration);

		// dodajemy globalne aktualizacje z updateHints
		if (updateHints != null)
			for (String insertSql: updateHints.getGlobalUpdates())
				batch.add(insertSql);
	}

	/**
	 * Generowanie SQL dla wszystkich usuwanych kolumn - ZANIM pisane są operacje usuwające tabele
	 */
	private static void generate_dropColumns(DatabaseSchema expectedSchema,
											 DatabaseSchema finalSchema,
											 DatabaseSchema realSchema,
											 AbstractSQLGenerator generator,
											 SQLBatch batch,
											 ScriptGenerationConfiguration configuration)
	{
		for (Table realTable: realSchema.getTables().values()) {
			// expectedSchema is null for a create script. No column then qualifies for dropping.
			Table expectedTable = (expectedSchema != null) ? expectedSchema.getTables().get(realTable.getName()) : null;
			Table finalTable = finalSchema.getTables().get(realTable.getName());

			// brak tabeli docelowej lub tabela pominięta - obsługiwane w innym miejscu
			if ((expectedTable == null && finalTable == null) ||
				(expectedTable != null && finalTable == null) ||
				configuration.isTableSkipped(realTable.getName()))
				continue;

			// zacznijmy od usunięcia kolumn
			List<String> columnsToDrop = new ArrayList<String>(1);
			for (TableColumn realColumn: realTable.getColumns().values()) {
				TableColumn expectedColumn = (expectedTable != null) ? expectedTable.getColumns().get(realColumn.getName()) : null;
				TableColumn finalColumn = finalTable.getColumns().get(realColumn.getName());

				// Only a column known to expectedSchema and missing from finalSchema is dropped.
				// Columns that exist only in the database are left alone.
				if (expectedColumn != null && finalColumn == null) {
					// usuwamy kolumnę
					columnsToDrop.add(realColumn.getName());
				}
			}

			// jeżeli któraś z kolumn wchodzi w skład jakiegoś klucza to klucz też jest usuwany
			if (realTable.getPrimaryMultiKey() != null &&
				(!Collections.disjoint(columnsToDrop, realTable.getPrimaryMultiKey().getColumns())
				 || !realTable.getPrimaryMultiKey().isCompatibleWith(finalTable.getPrimaryMultiKey())))
			{
				generator.alterTableDropPrimaryKey(batch, realTable.getName(), realTable.getPrimaryMultiKey().getConstraintName());
				realTable.setPrimaryMultiKey(null);
			}
			for (Iterator<MultiColumnConstraint> realUniqueKeyIterator = realTable.getUniqueMultiKeys().iterator(); realUniqueKeyIterator.hasNext();) {
				MultiColumnConstraint realUniqueKey = realUniqueKeyIterator.next();
				// A unique multi key survives when it touches no dropped column and either
				// expectedSchema does not know it or finalSchema still has it. Iterator.remove
				// keeps the loop valid while the set shrinks.
				if (Collections.disjoint(columnsToDrop, realUniqueKey.getColumns()) &&
					(expectedTable == null || !expectedTable.getUniqueMultiKeys().contains(realUniqueKey) ||
					 finalTable.getUniqueMultiKeys().contains(realUniqueKey)))
					continue;
				
				generator.alterTableDropUniqueKey(batch, realTable.getName(), realUniqueKey.getConstraintName());
				realUniqueKeyIterator.remove();
			}

			// Keys are dropped before the columns, so no constraint still refers to a column being
			// removed.
			for (String columnToDrop: columnsToDrop) {
				generator.alterTableDropColumn(batch, realTable.getName(), columnToDrop);
				realTable.getColumns().remove(columnToDrop);
			}

			for (TableColumn realColumn: realTable.getColumns().values()) {
				TableColumn expectedColumn = (expectedTable != null) ? expectedTable.getColumns().get(realColumn.getName()) : null;
				TableColumn finalColumn = finalTable.getColumns().get(realColumn.getName());

				// A single-column primary key is dropped whenever the final column lacks one, even
				// if expectedSchema never listed it. The unique-key check below requires that it
				// did.
				if (realColumn.getPrimaryKeyConstraintName() != null &&
					(finalColumn == null || finalColumn.getPrimaryKeyConstraintName() == null)) {
					generator.alterTableDropPrimaryKey(
						batch,
						realTable.getName(),
						realColumn.getPrimaryKeyConstraintName());
					realColumn.setPrimaryKeyConstraintName(null);
				}	
				
				// kolumny spoza schemy docelowej nie sprawdzamy dalej
				if (finalColumn == null)
					continue;

				if (realColumn.getUniqueKeyConstraintName() != null &&
					finalColumn.getUniqueKeyConstraintName() == null &&
					expectedColumn != null && expectedColumn.getUniqueKeyConstraintName() != null) {
					generator.alterTableDropUniqueKey(
						batch,
						realTable.getName(),
						realColumn.getUniqueKeyConstraintName());
					realColumn.setUniqueKeyConstraintName(null);
				}
	
				// Jeżeli zmienia się unique key to foreign key się popsuje bo może referować do czegoś, co przestanie istnieć
				if (realColumn.getForeignKeyConstraintName() != null &&
					(finalColumn.getUniqueKeyConstraintName() == null && expectedColumn != null && expectedColumn.getUniqueKeyConstraintName() != null ||
					 finalColumn.getUniqueKeyConstraintName() != null && JavaUtils.neq(realColumn.getReferenceTarget(), finalColumn.getReferenceTarget())))
				{
					// The column's index is dropped before its foreign key.
					if (realColumn.getIndexName() != null) {
						// indeks na kolumnie usuwamy razem z kluczem obcym
						generator.alterTableDropUniqueKey(batch, realTable.getName(), realColumn.getIndexName());
						realColumn.setIndexName(null);
					}
					generator.alterTableDropForeignKey(
						batch,
						realTable.getName(),
						realColumn.getForeignKeyConstraintName());
					realColumn.setForeignKeyConstraintName(null, null);
				}
			}
		}
	}

	/**
	 * Generowanie SQL dla wszystkich usuwanych tabel -  ZANIM pisane są operacje tworzące
	 */
	private static void generate_dropTables(DatabaseSchema expectedSchema,
											DatabaseSchema finalSchema,
											DatabaseSchema realSchema,
											AbstractSQLGenerator generator,
											SQLBatch batch,
											ScriptGenerationConfiguration configuration)
	{
		// Candidates are tables present in expectedSchema and the database, absent from
		// finalSchema, and not skipped. Each one exists in realSchema, so the lookups below never
		// miss.
		List<String> tablesToDrop = new ArrayList<String>(1);
		for (String realTable: realSchema.getTables().keySet()) {
			if (expectedSchema != null && expectedSchema.getTables().get(realTable) != null &&
				finalSchema.getTables().get(realTable) == null &&
				!configuration.isTableSkipped(realTable))
				tablesToDrop.add(realTable);
		}

		// usuńmy foreign keys zależne od tabel, które i tak usuniemy
		for (Table realTable: realSchema.getTables().values()) {
			if (tablesToDrop.contains(realTable.getName()))
				continue;
			for (TableColumn realColumn: realTable.getColumns().values()) {
				ReferenceTarget realColumnReference = realColumn.getReferenceTarget();

				if (realColumnReference != null && tablesToDrop.contains(realColumnReference.getTableName())) {
					// FK zależy od tabelki - więc trzeba usunąć
					if (realColumn.getIndexName() != null) {
						generator.alterTableDropUniqueKey(batch, realTable.getName(), realColumn.getIndexName());
						realColumn.setIndexName(null);
					}
					generator.alterTableDropForeignKey(
						batch,
						realTable.getName(),
						realColumn.getForeignKeyConstraintName());
					realColumn.setForeignKeyConstraintName(null, null);
				}
			}
		}

		// dodajmy usuwanie tabel
		drop_next:
		while (!tablesToDrop.isEmpty()) {
			// szukamy tabeli, do której nie odwołuje się żadna inna usuwana tabela
			candidate:
			for (String tableToDrop: tablesToDrop) {
				for (String otherTableToDrop: tablesToDrop) {
					if (otherTableToDrop.equals(tableToDrop))
						continue;
					for (TableColumn realColumn: realSchema.getTables().get(otherTableToDrop).getColumns().values()) {
						ReferenceTarget reference = realColumn.getReferenceTarget();
						if (reference != null && reference.getTableName().equals(tableToDrop))
							continue candidate;
					}
				}

				generator.dropTable(batch, tableToDrop);
				// Removing from tablesToDrop inside its own for-each is fine only because the next
				// line leaves that loop at once; without it the next iteration step would throw
				// ConcurrentModificationException.
				tablesToDrop.remove(tableToDrop);
				realSchema.dropTable(realSchema.getTables().get(tableToDrop));
				continue drop_next;
			}

			// znaleźliśmy cykl - trzeba najpierw usunąć odniesienia do pierwszej tabeli, następnie ją usunąć
			String tableToDrop = tablesToDrop.get(0);
			for (String otherTableToDrop: tablesToDrop) {
				if (otherTableToDrop.equals(tableToDrop))
					continue;
				for (TableColumn realColumn: realSchema.getTables().get(otherTableToDrop).getColumns().values()) {
					ReferenceTarget realColumnReference = realColumn.getReferenceTarget();

					if (realColumnReference != null && realColumnReference.getTableName().equals(tableToDrop)) {
						if (realColumn.getIndexName() != null) {
							generator.alterTableDropUniqueKey(batch, otherTableToDrop, realColumn.getIndexName());
							realColumn.setIndexName(null);
						}
						generator.alterTableDropForeignKey(
							batch,
							otherTableToDrop,
							realColumn.getForeignKeyConstraintName());
						realColumn.setForeignKeyConstraintName(null, null);
					}
				}
			}
			generator.dropTable(batch, tableToDrop);
			tablesToDrop.remove(tableToDrop);
			realSchema.dropTable(realSchema.getTables().get(tableToDrop));
		}
	}

	/**
	 * Generowanie SQL dla nowych tabel
	 */
	private static void generate_createTables(DatabaseSchema realSchema,
											  DatabaseSchema finalSchema,
											  AbstractSQLGenerator generator,
											  SQLBatch batch,
											  ScriptGenerationConfiguration configuration)
	{
		Table realTable;

		// najpierw tworzymy całe tabele, których wszystkie referencje są poprawne;
		// gdy żadnej nie da się tak stworzyć, tworzymy tabelę bez kolumn z niepoprawnymi referencjami
		boolean wholeTableFirst = true;
		// Passes over the missing tables. With wholeTableFirst, the first table whose references
		// all pass isValid is created whole and the scan restarts. When no such table exists, one
		// pass creates the first missing table without its invalid-reference columns. Multi-column
		// keys are kept only when all their columns survived. The loop stops when a fallback pass
		// finds nothing left to create.
		next_pass:
		while (true) {
			next_table:
			for (Table finalTable: finalSchema.getTables().values()) {
				if (realSchema.getTables().containsKey(finalTable.getName()))
					continue;

				if (wholeTableFirst) {
					for (TableColumn finalColumn: finalTable.getColumns().values()) {
						ReferenceTarget reference = finalColumn.getReferenceTarget();
						// tabela nie może jeszcze przejść w całości
						if (reference != null && !reference.isValid(realSchema, finalSchema))
							continue next_table;
					}
				}

				if (wholeTableFirst) {
					// tabela doda się cała ze wszystkimi kolumnami
					realTable = realSchema.createTable(finalTable);
				} else {
					// doczep tabelę
					realTable = realSchema.createTable(finalTable.getName());
					for (TableColumn finalColumn: finalTable.getColumns().values()) {
						if (finalColumn.getReferenceTarget() != null && !finalColumn.getReferenceTarget().isValid(realSchema, finalSchema))
							continue;
						realTable.addColumn(
							new TableColumn(realTable, finalColumn));
					}
					if (finalTable.getPrimaryMultiKey() != null) {
						// czy cały klucz się zmieści?
						boolean allColumnPresent = true;
						for (String finalColumn: finalTable.getPrimaryMultiKey().getColumns())
							allColumnPresent &= realTable.getColumns().get(finalColumn) != null;
						// jak wszystkie kolumny się mieszczą - mogę stworzyć klucz
						if (allColumnPresent)
							realTable.setPrimaryMultiKey(finalTable.getPrimaryMultiKey());
					}
					for (MultiColumnConstraint finalUniqueKey: finalTable.getUniqueMultiKeys()) {
						// czy cały klucz się zmieści?
						boolean allColumnPresent = true;
						for (String finalColumn: finalUniqueKey.getColumns())
							allColumnPresent &= realTable.getColumns().get(finalColumn) != null;
						// jak wszystkie kolumny się mieszczą - mogę stworzyć klucz
						if (allColumnPresent)
							realTable.addUniqueMultiKey(finalUniqueKey);
					}
				}
			
				realSchema.updateReferences();
	
				// możemy generować SQL
				if (!configuration.isTableSkipped(realTable.getName())) {
					// klucze obce i indeksy nie są tworzone razem z tabelą
					for (TableColumn column: realTable.getColumns().values()) {
						// New tables are created without foreign keys and indexes.
						// generate_alterColumns later adds them, and the omitted columns, because
						// their names on realColumn are then null while finalColumn has them. By
						// then every referenced table exists.
						column.setForeignKeyConstraintName(null, null);
						column.setIndexName(null);
					}
	
					generator.createTable(
						batch,
						realTable);
	
					if (realTable.getPrimaryMultiKey() != null)
						generator.alterTableAddPrimaryKey(
							batch,
							realTable.getName(),
							realTable.getPrimaryMultiKey().getConstraintName(),
							realTable.getPrimaryMultiKey().getColumnsSQL());
	
					for (TableColumn realColumn: realTable.getColumns().values())
						if (realColumn.getIndexName() != null)
							generator.createIndex(
								batch,
								realColumn.getIndexName(),
								realTable.getName(),
								realColumn.getName());
				}

				wholeTableFirst = true;
				continue next_pass;
			}

			if (wholeTableFirst)
				wholeTableFirst = false;
			else
				break;
		}
		for (Table newTable: finalSchema.getTables().values())
			if (!realSchema.getTables().containsKey(newTable.getName()))
				throw new RuntimeException("Could not create table: " + newTable.getName());
	}

	/**
	 * Generowanie parametrów kolumny (zmiana kolumn w istniejącej tabeli)
	 */
	private static void generate_alterColumns(DatabaseSchema realSchema,
											  DatabaseSchema finalSchema,
											  AbstractSQLGenerator generator,
											  SQLBatch batch,
											  SchemaUpdateHints updateHints,
											  ScriptGenerationConfiguration configuration)
	{
		for (Table realTable: realSchema.getTables().values()) {
			Table finalTable = finalSchema.getTables().get(realTable.getName());
			// pomijamy tabele nieobecne w schemie docelowej lub pominięte w konfiguracji
			if (finalTable == null || configuration.isTableSkipped(realTable.getName()))
				continue;

			for (TableColumn finalColumn: finalTable.getColumns().values()) {
				TableColumn realColumn = realTable.getColumns().get(finalColumn.getName());
				// For a new NOT NULL column with a hint, there are three steps: add it nullable,
				// fill the nulls, then set NOT NULL. Without a hint it is added with NOT NULL
				// directly, which a table with rows and no default rejects.
				if (realColumn == null) {
					realColumn = new TableColumn(realTable, finalColumn);
					realTable.getColumns().put(realColumn.getName(), realColumn);

					// ok, nie ma - trzeba stworzyć kolumnę
					if (realColumn.isNotNull()) {
						// NOT NULL sie sypnie
						String updateHint = (updateHints != null) ? updateHints.getColumnsToUpdateBeforeAlteringToNotNull(realTable.getName(), realColumn.getName()) : null;
						if (updateHint == null) {
							// domyślna wartość dla kolumny boolean
							if (realColumn.getDataType().equals(TableColumnDataType.BOOLEAN) && finalColumn.getDataType().getDataType() == TableColumnDataType.DataType.BOOLEAN)
								updateHint = DEFAULT_VALUE_FOR_BOOLEAN;
						}
						if (updateHint != null) {
							// dodaj kolumnę bez NOT NULL
							generator.alterTableAddColumn(
								batch,
								realTable.getName(),
								realColumn.getName(),
								realColumn.getDataType(),
								realColumn.getDefaultValue(),
								false);
	
							// napisz update hint
							batch.add("update " + realTable.getName() + " set " + realColumn.getName() + " = " + updateHint + " where " + realColumn.getName() + " is null");

							// i jako ostatnie dodajemy ograniczenie
							generator.alterTableSetNotNull(
								batch,
								realTable.getName(),
								realColumn.getName(),
								realColumn.getDataType(),
								realColumn.getDefaultValue(),
								true);
						} else {
							// nie wiadomo czym wypełnić kolumnę - dodajemy ją od razu z NOT NULL
							generator.alterTableAddColumn(
								batch,
								realTable.getName(),
								realColumn.getName(),
								realColumn.getDataType(),
								realColumn.getDefaultValue(),
								realColumn.isNotNull());
						}
					} else {
						// po prostu tworzymy kolumnę - nie ma co kombinować
						generator.alterTableAddColumn(
							batch,
							realTable.getName(),
							realColumn.getName(),
							realColumn.getDataType(),
							realColumn.getDefaultValue(),
							realColumn.isNotNull());
					}
					// klucze dodajemy od razu wraz z kolumną
					if (realColumn.getPrimaryKeyConstraintName() != null)
						generator.alterTableAddPrimaryKey(
							batch,
							realTable.getName(),
							realColumn.getPrimaryKeyConstraintName(),
							realColumn.getName());

					if (realColumn.getUniqueKeyConstraintName() != null)
						generator.alterTableAddUniqueKey(
							batch,
							realTable.getName(),
							realColumn.getUniqueKeyConstraintName(),
							realColumn.getName());

					if (realColumn.getForeignKeyConstraintName() != null && !configuration.isTableSkipped(realColumn.getReferenceTarget().getTableName()))
						generator.alterTableAddForeignKey(
							batch,
							realTable.getName(),
							realColumn.getForeignKeyConstraintName(),
							realColumn.getName(),
							realColumn.getReferenceTarget().getSQL());

					if (realColumn.getIndexName() != null) {
						generator.createIndex(
							batch,
							realColumn.getIndexName(),
							realTable.getName(),
							realColumn.getName());
					}

					// i to tyle - przechodzimy do następnej kolumny
					continue;
				}

				if (!realColumn.getDataType().isCompatibleWith(finalColumn.getDataType())) {
					// Constraint names are cleared after dropping, so the add steps further down
					// re-create them from finalColumn in the same pass.
					if (generator.areConstraintsViolateColumnDataTypeChange()) {
						// przed zmianą typu musimy usunąć klucze
						if (realColumn.getPrimaryKeyConstraintName() != null) {
							generator.alterTableDropPrimaryKey(
								batch,
								realTable.getName(),
								realColumn.getPrimaryKeyConstraintName());
							realColumn.setPrimaryKeyConstraintName(null);
						}
	
						if (realColumn.getUniqueKeyConstraintName() != null) {
							generator.alterTableDropUniqueKey(
								batch,
								realTable.getName(),
								realColumn.getUniqueKeyConstraintName());
							realColumn.setUniqueKeyConstraintName(null);
						}
	
						if (realColumn.getForeignKeyConstraintName() != null) {
							generator.alterTableDropForeignKey(
								batch,
								realTable.getName(),
								realColumn.getForeignKeyConstraintName());
							realColumn.setForeignKeyConstraintName(null, null);
						}
					}

					generator.alterTableAlterColumn(
						batch,
						realTable.getName(),
						realColumn.getName(),
						finalColumn.getDataType(),
						finalColumn.getDefaultValue(),
						false,
						realColumn.isNotNull());

					realColumn.setDataType(finalColumn.getDataType());
					realColumn.setDefaultValue(finalColumn.getDefaultValue());
				}

				if (realColumn.isNotNull() != finalColumn.isNotNull()) {
					// wymagana zmiana NOT NULL
					String updateHint = (updateHints != null) ? updateHints.getColumnsToUpdateBeforeAlteringToNotNull(realTable.getName(), realColumn.getName()) : null;
					if (updateHint == null) {
						// domyślna wartość dla kolumny boolean
						if (realColumn.getDataType().equals(TableColumnDataType.BOOLEAN) && finalColumn.getDataType().getDataType() == TableColumnDataType.DataType.BOOLEAN)
							updateHint = DEFAULT_VALUE_FOR_BOOLEAN;
					}
					if (updateHint != null) {
						// napisz update hint
						batch.add("update " + realTable.getName() + " set " + realColumn.getName() + " = " + updateHint + " where " + realColumn.getName() + " is null");
					}

					// NULL nie pójdzie, gdy jest unique key

					boolean skip = false;

					// Making a column nullable is skipped while it belongs to a unique multi key.
					// realColumn then stays NOT NULL, so the change is attempted again on the next
					// run.
					if (!finalColumn.isNotNull())
						for (MultiColumnConstraint uniqueKey: realTable.getUniqueMultiKeys())
							if (uniqueKey.getColumns().contains(realColumn.getName())) {
								skip = true;
								break;
							}

					if (!skip) {
						// więc dodajemy ograniczenie (lub tylko je poprawiamy)
						generator.alterTableSetNotNull(
							batch,
							realTable.getName(),
							realColumn.getName(),
							realColumn.getDataType(),
							realColumn.getDefaultValue(),
							finalColumn.isNotNull());
						realColumn.setNotNull(finalColumn.isNotNull());
					}
				}

				if (realColumn.getPrimaryKeyConstraintName() == null && finalColumn.getPrimaryKeyConstraintName() != null) {
					generator.alterTableAddPrimaryKey(
						batch,
						realTable.getName(),
						finalColumn.getPrimaryKeyConstraintName(),
						realColumn.getName());
					realColumn.setPrimaryKeyConstraintName(
						finalColumn.getPrimaryKeyConstraintName());
				}

				if (realColumn.getUniqueKeyConstraintName() == null && finalColumn.getUniqueKeyConstraintName() != null) {
					generator.alterTableAddUniqueKey(
						batch,
						realTable.getName(),
						finalColumn.getUniqueKeyConstraintName(),
						realColumn.getName());
					realColumn.setUniqueKeyConstraintName(
						finalColumn.getUniqueKeyConstraintName());
				}

				if (realColumn.getForeignKeyConstraintName() == null &&
					finalColumn.getForeignKeyConstraintName() != null &&
					!configuration.isTableSkipped(finalColumn.getReferenceTarget().getTableName())) {
					generator.alterTableAddForeignKey(
						batch,
						realTable.getName(),
						finalColumn.getForeignKeyConstraintName(),
						realColumn.getName(),
						finalColumn.getReferenceTarget().getSQL());
					realColumn.setForeignKeyConstraintName(
						finalColumn.getForeignKeyConstraintName(),
						finalColumn.getReferenceTarget());
				}

				if (realColumn.getIndexName() == null && finalColumn.getIndexName() != null) {
					generator.createIndex(
						batch,
						finalColumn.getIndexName(),
						realTable.getName(),
						realColumn.getName());
					realColumn.setIndexName(finalColumn.getIndexName());
				}
			}

			// tworzenie kluczy
			if (realTable.getPrimaryMultiKey() == null && finalTable.getPrimaryMultiKey() != null) {
				realTable.setPrimaryMultiKey(finalTable.getPrimaryMultiKey());
				generator.alterTableAddPrimaryKey(
					batch,
					realTable.getName(),
					realTable.getPrimaryMultiKey().getConstraintName(),
					realTable.getPrimaryMultiKey().getColumnsSQL());
			}

			unique_key:
			for (MultiColumnConstraint finalConstraint: finalTable.getUniqueMultiKeys()) {
				// A final unique key is added only if no equal or compatible key already exists.
				if (realTable.getUniqueMultiKeys().contains(finalConstraint))
					continue;
				for (MultiColumnConstraint realConstraint: realTable.getUniqueMultiKeys())
					if (realConstraint.isCompatibleWith(finalConstraint))
						continue unique_key;

				generator.alterTableAddUniqueKey(
					batch,
					realTable.getName(),
					finalConstraint.getConstraintName(),
					finalConstraint.getColumnsSQL());
				realTable.addUniqueMultiKey(finalConstraint);
			}
		}
	}

	/**
	 * Generuj skrypt związany z obsługą sekwencji
	 */
	private static void generate_sequences(DatabaseSchema expectedSchema,
										   DatabaseSchema finalSchema,
										   DatabaseSchema realSchema,
										   AbstractSQLGenerator generator,
										   SQLBatch batch,
										   ScriptGenerationConfiguration configuration)
	{
		Collection<String> sequencesToDrop = new ArrayList<String>(1);
		for (String realSequence: realSchema.getSequences()) {
			// A sequence is dropped only if expectedSchema lists it and finalSchema does not.
			// Skipped sequences get no SQL but are still removed from realSchema.
			if (expectedSchema != null && expectedSchema.getSequences().contains(realSequence) &&
				!finalSchema.getSequences().contains(realSequence)) {
				// usuń sekwencję (jeżeli chcemy ją usuwać)
				sequencesToDrop.add(realSequence);
			}
		}

		for (String sequenceToDrop: sequencesToDrop) {
			if (!configuration.isSequenceSkipped(sequenceToDrop))
				generator.dropSequence(batch, sequenceToDrop);
			realSchema.getSequences().remove(sequenceToDrop);
		}

		for (String sequenceName: finalSchema.getSequences()) {
			// createSequence is written only when add reports the name as newly added to
			// realSchema.
			if (realSchema.getSequences().add(sequenceName) &&
				!configuration.isSequenceSkipped(sequenceName))
				generator.createSequence(batch, sequenceName);
		}
	}
}
