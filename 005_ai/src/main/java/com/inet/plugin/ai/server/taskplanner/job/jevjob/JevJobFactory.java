/*
 * Defines the task-planner job type that sends a prompt to an AI model: it describes the form
 * fields, checks job and condition settings, fills in score levels when the type changes, builds
 * summaries and creates `JevQueryJob` instances. Every method reads the same string property keys
 * that `getInformation` puts on its fields, so a key renamed in one place must be renamed in all
 * of them. A missing job type is read as `TYPE_NOUL` everywhere, and a blank condition type is
 * read as `CONDITION_SUCCESS`. The job type decides which table is checked and which condition
 * types are allowed.
 */
package com.inet.plugin.ai.server.taskplanner.job.jevjob;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.FieldCondition.OP;
import com.inet.taskplanner.server.api.field.FloatField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TableField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link JobFactory} for the JEV job, which sends a prompt to an AI model.
 */
public class JevJobFactory extends JobFactory<JevQueryJob> {

  /**
   * Property key for the job type, which holds one of the three `TYPE_*` values; every reader
   * falls back to `TYPE_NOUL` when it is missing.
   */
  private static final String     PROP_TYPE                  = "TYPE";

  /**
   * Property key for the criteria table, which `JevQueryJob.parseCriteria` turns into
   * key/description rows.
   */
  private static final String     PROP_CRITERIA              = "CRITERIA";

  /**
   * Property key for the one-column score level table, which `JevQueryJob.parseScoreLevels` reads
   * from the whole property map.
   */
  private static final String     PROP_SCORE_LEVELS          = "SCORE_LEVELS";

  private static final String     TYPE_NOUL                  = "noul";

  private static final String     TYPE_CHOICE                = "choice";

  private static final String     TYPE_SCORE                 = "score";

  /**
   * Condition property key for the chosen condition type; its value must match one of the six
   * `CONDITION_*` constants below.
   */
  private static final String     CONDITION_TYPE             = "ConditionType";

  private static final String     CONDITION_SUCCESS          = "successful";

  private static final String     CONDITION_MIN_CONFIDENCE   = "minimumConfidence";

  private static final String     CONDITION_MAX_CONFIDENCE   = "maximumConfidence";

  /**
   * Same text as `TYPE_CHOICE`, but it is stored under `CONDITION_TYPE` rather than `PROP_TYPE`,
   * so the two values never meet in one property.
   */
  private static final String     CONDITION_CHOICE           = "choice";

  private static final String     CONDITION_MIN_VALUE        = "minimumValue";

  private static final String     CONDITION_MAX_VALUE        = "maximumValue";

  /**
   * Create this factory with the extension name "JevJob"
   */
  public JevJobFactory() {
    super("JevJob");
  }

  @Override
  public List<ResultFlavor> getResultFlavors(JobDefinition definition) {
    // The job declares no result flavors; each call returns a new empty list.
    return new ArrayList<>();
  }

  @Override
  protected void validateCondition(@Nonnull JobDefinition definition) throws ValidationException {
    ConditionDefinition condition = definition.getCondition();
    // A job without a condition has nothing to check here.
    if (condition == null) {
      return;
    }
    String conditionType = condition.getProperty(CONDITION_TYPE);
    // A blank or missing type counts as the success condition, matching what `getSummary` shows
    // for the same definition.
    if (conditionType == null || conditionType.trim().isEmpty()) {
      conditionType = CONDITION_SUCCESS;
    }
    // Rejects any condition type outside the six options in the condition select field.
    if (!CONDITION_SUCCESS.equals(conditionType) && !CONDITION_MIN_CONFIDENCE.equals(conditionType)
        && !CONDITION_MAX_CONFIDENCE.equals(conditionType) && !CONDITION_CHOICE.equals(conditionType)
        && !CONDITION_MIN_VALUE.equals(conditionType) && !CONDITION_MAX_VALUE.equals(conditionType)) {
      throw new ValidationException(AIServerPlugin.MSG.getMsg("jevjob.condition.invalid"));
    }

    // Compatibility rules: the confidence conditions need type choice or score, the choice
    // condition needs choice, and the value conditions need noul or score; success works with any
    // type. For example, type choice with minimumValue is rejected by the check below. An unknown
    // job type is not reported here but by `validate`.
    String jobType = definition.getProperties().getOrDefault(PROP_TYPE, TYPE_NOUL);
    if ((CONDITION_MIN_CONFIDENCE.equals(conditionType) || CONDITION_MAX_CONFIDENCE.equals(conditionType))
        && !TYPE_CHOICE.equals(jobType) && !TYPE_SCORE.equals(jobType)) {
      // Only the noul type gets its own message for confidence conditions; every other mismatch
      // uses the generic one.
      String messageKey = TYPE_NOUL.equals(jobType) ? "jevjob.condition.noulConfidence.incompatible"
                                                    : "jevjob.condition.incompatible";
      throw new ValidationException(AIServerPlugin.MSG.getMsg(messageKey));
    }
    if (CONDITION_CHOICE.equals(conditionType) && !TYPE_CHOICE.equals(jobType)) {
      throw new ValidationException(AIServerPlugin.MSG.getMsg("jevjob.condition.incompatible"));
    }
    if ((CONDITION_MIN_VALUE.equals(conditionType) || CONDITION_MAX_VALUE.equals(conditionType)) && !TYPE_NOUL.equals(jobType)
        && !TYPE_SCORE.equals(jobType)) {
      throw new ValidationException(AIServerPlugin.MSG.getMsg("jevjob.condition.incompatible"));
    }
    // Checks the input that belongs to the chosen condition, read under the same field key that
    // `getInformation` gives it. Confidence must lie in 0..1 inclusive. The value bounds are
    // infinite, so only a malformed, NaN or infinite value fails.
    switch (conditionType) {
      case CONDITION_MIN_CONFIDENCE -> checkNumberRange(condition.getProperty("MinimumConfidence"),
          "jevjob.condition.confidence.invalid",
          0,
          1);
      case CONDITION_MAX_CONFIDENCE -> checkNumberRange(condition.getProperty("MaximumConfidence"),
          "jevjob.condition.confidence.invalid",
          0,
          1);
      case CONDITION_CHOICE -> {
        if (condition.getProperty("Choice") == null || condition.getProperty("Choice").trim().isEmpty()) {
          throw new ValidationException(AIServerPlugin.MSG.getMsg("jevjob.condition.choice.required"));
        }
      }
      case CONDITION_MIN_VALUE -> checkNumberRange(condition.getProperty("MinimumValue"),
          "jevjob.condition.value.invalid",
          Double.NEGATIVE_INFINITY,
          Double.POSITIVE_INFINITY);
      case CONDITION_MAX_VALUE -> checkNumberRange(condition.getProperty("MaximumValue"),
          "jevjob.condition.value.invalid",
          Double.NEGATIVE_INFINITY,
          Double.POSITIVE_INFINITY);
      // The success condition only carries a boolean, so nothing more is checked.
      default -> {
      }
    }
  }

  @Override
  public JobInfo getInformation(@Nullable GUID id) {
    // Resolved relative to this class's package; `getResource` yields null if the file is absent.
    URL icon = getClass().getResource("jev_query_32.svg");
    List<Field> fields = new ArrayList<>();
    fields.add(new TextAreaField("PROMPT", AIServerPlugin.MSG.getMsg("jevjob.prompt")));
    List<LocalizedKey> jobTypeValues = new ArrayList<>();
    jobTypeValues.add(new LocalizedKey(TYPE_NOUL, AIServerPlugin.MSG.getMsg("jevjob.type.noul")));
    jobTypeValues.add(new LocalizedKey(TYPE_CHOICE, AIServerPlugin.MSG.getMsg("jevjob.type.choice")));
    jobTypeValues.add(new LocalizedKey(TYPE_SCORE, AIServerPlugin.MSG.getMsg("jevjob.type.score")));
    SelectField typeField = new SelectField(PROP_TYPE, AIServerPlugin.MSG.getMsg("jevjob.type"), jobTypeValues);
    // The default selection matches the `TYPE_NOUL` fallback used when the property is missing.
    typeField.setValue(TYPE_NOUL);
    fields.add(typeField);
    TableField criteriaField = new TableField(PROP_CRITERIA,
        AIServerPlugin.MSG.getMsg("jevjob.criteria"),
        new String[]{
            AIServerPlugin.MSG.getMsg("jevjob.criteria.key"),
            AIServerPlugin.MSG.getMsg("jevjob.criteria.description")});
    // The criteria table is shown only for type choice and the score table only for type score,
    // through conditions on the type field.
    criteriaField.setConditions(Collections.singletonList(FieldCondition.visible(typeField, OP.equals, TYPE_CHOICE)));
    fields.add(criteriaField);
    TableField scoreLevelsField = new TableField(PROP_SCORE_LEVELS,
        AIServerPlugin.MSG.getMsg("jevjob.score.levels"),
        new String[]{AIServerPlugin.MSG.getMsg("jevjob.criteria.description")});
    scoreLevelsField.setConditions(Collections.singletonList(FieldCondition.visible(typeField, OP.equals, TYPE_SCORE)));
    fields.add(scoreLevelsField);

    // Names of the output properties the job declares through `JobInfo`.
    List<String> properties = List.of("jevquery.response", "jevquery.confidence");
    List<Field> conditionFields = new ArrayList<>();
    List<LocalizedKey> conditionKeys = new ArrayList<>();
    conditionKeys.add(new LocalizedKey(CONDITION_SUCCESS, AIServerPlugin.MSG.getMsg("jevjob.condition.successful")));
    conditionKeys.add(new LocalizedKey(CONDITION_MIN_CONFIDENCE, AIServerPlugin.MSG.getMsg("jevjob.condition.minimumConfidence")));
    conditionKeys.add(new LocalizedKey(CONDITION_MAX_CONFIDENCE, AIServerPlugin.MSG.getMsg("jevjob.condition.maximumConfidence")));
    conditionKeys.add(new LocalizedKey(CONDITION_CHOICE, AIServerPlugin.MSG.getMsg("jevjob.condition.choice")));
    conditionKeys.add(new LocalizedKey(CONDITION_MIN_VALUE, AIServerPlugin.MSG.getMsg("jevjob.condition.minimumValue")));
    conditionKeys.add(new LocalizedKey(CONDITION_MAX_VALUE, AIServerPlugin.MSG.getMsg("jevjob.condition.maximumValue")));
    // Each option value here matches a case in `validateCondition` and `conditionSummaryText`.
    SelectField conditionType = new SelectField(CONDITION_TYPE,
        AIServerPlugin.MSG.getMsg("jevjob.condition.type"),
        conditionKeys);
    conditionType.setValue(CONDITION_SUCCESS);
    conditionFields.add(conditionType);

    // The field keys below (`SuccessCondition`, `MinimumConfidence`, `Choice` and so on) are the
    // exact strings read back in `validateCondition` and `conditionSummaryText`.
    BooleanField successField = new BooleanField("SuccessCondition",
        AIServerPlugin.MSG.getMsg("jevjob.condition.successful"));
    successField.setValue("true");
    successField.setConditions(Collections.singletonList(FieldCondition.visible(conditionType, OP.equals, CONDITION_SUCCESS)));
    conditionFields.add(successField);

    // Each condition input is visible only when the condition type select holds its matching
    // value.
    FloatField minimumConfidenceField = new FloatField("MinimumConfidence",
        AIServerPlugin.MSG.getMsg("jevjob.condition.minimumConfidence"));
    minimumConfidenceField
        .setConditions(Collections.singletonList(FieldCondition.visible(conditionType, OP.equals, CONDITION_MIN_CONFIDENCE)));
    conditionFields.add(minimumConfidenceField);

    FloatField maximumConfidenceField = new FloatField("MaximumConfidence",
        AIServerPlugin.MSG.getMsg("jevjob.condition.maximumConfidence"));
    maximumConfidenceField
        .setConditions(Collections.singletonList(FieldCondition.visible(conditionType, OP.equals, CONDITION_MAX_CONFIDENCE)));
    conditionFields.add(maximumConfidenceField);

    TextField choiceField = new TextField("Choice", AIServerPlugin.MSG.getMsg("jevjob.condition.choice"));
    choiceField.setConditions(Collections.singletonList(FieldCondition.visible(conditionType, OP.equals, CONDITION_CHOICE)));
    conditionFields.add(choiceField);

    FloatField minimumValueField = new FloatField("MinimumValue",
        AIServerPlugin.MSG.getMsg("jevjob.condition.minimumValue"));
    minimumValueField.setConditions(Collections.singletonList(FieldCondition.visible(conditionType, OP.equals, CONDITION_MIN_VALUE)));
    conditionFields.add(minimumValueField);

    FloatField maximumValueField = new FloatField("MaximumValue",
        AIServerPlugin.MSG.getMsg("jevjob.condition.maximumValue"));
    maximumValueField.setConditions(Collections.singletonList(FieldCondition.visible(conditionType, OP.equals, CONDITION_MAX_VALUE)));
    conditionFields.add(maximumValueField);

    // Combines the job fields, the condition fields and the declared output properties into the
    // description of this job type.
    return new JobInfo(getExtensionName(),
        AIServerPlugin.MSG.getMsg("jevjob.name"),
        AIServerPlugin.MSG.getMsg("jevjob.desc"),
        icon,
        "taskplanner.job.ai",
        new ConditionInfo(conditionFields),
        fields,
        properties);
  }

  @Override
  protected JevQueryJob createInstanceFrom(@Nonnull JobDefinition definition, @Nullable GUID id) {
    // The id is not used; the job is built from the definition alone.
    return new JevQueryJob(definition);
  }

  @Override
  public Map<String, String> updateValues(@Nonnull JobDefinition definition,
                                          @Nullable JobDefinition newDefinition,
                                          @Nullable SeriesDefinition series,
                                          @Nonnull GUID sourceId) {
    // Prefers the edited definition when there is one, so the check sees the values being saved.
    JobDefinition def = newDefinition == null ? definition : newDefinition;
    // Runs only when the type is score, no score levels exist yet and a criteria property is
    // present. Each criterion's description becomes a one-column level row. For example, criteria
    // with descriptions "Good" and "Bad" yield two rows, "Good" and "Bad", serialized to JSON
    // under `PROP_SCORE_LEVELS`.
    if (TYPE_SCORE.equals(def.getProperty(PROP_TYPE))
        && def.getProperty(PROP_SCORE_LEVELS) == null
        && def.getProperties().containsKey(PROP_CRITERIA)) {
      try {
        List<String[]> levels = new ArrayList<>();
        for (JevQueryJob.Criterion criterion : JevQueryJob.parseCriteria(def.getProperty(PROP_CRITERIA))) {
          levels.add(new String[]{criterion.description()});
        }
        return Collections.singletonMap(PROP_SCORE_LEVELS, new Json().toJson(levels));
      } catch (IllegalArgumentException ignore) {
        return null;
      }
    }
    return null;
  }

  @Override
  protected void validate(@Nonnull JobDefinition definition, @Nullable GUID id) throws ValidationException {
    String prompt = definition.getProperty("PROMPT");
    // A prompt made only of whitespace counts as missing.
    if (prompt == null || prompt.trim().isEmpty()) {
      throw new ValidationException(AIServerPlugin.MSG.getMsg("jevjob.prompt.required"));
    }
    String jobType = definition.getProperties().getOrDefault(PROP_TYPE, TYPE_NOUL);
    // This is the only place an unknown job type is rejected.
    if (!TYPE_NOUL.equals(jobType) && !TYPE_CHOICE.equals(jobType) && !TYPE_SCORE.equals(jobType)) {
      throw new ValidationException(AIServerPlugin.MSG.getMsg("jevjob.type.invalid"));
    }
    // The noul type has no table to check.
    if (TYPE_NOUL.equals(jobType)) {
      return;
    }
    if (TYPE_SCORE.equals(jobType)) {
      List<String> levels;
      try {
        // Any parse failure is reported as one localized validation message.
        levels = JevQueryJob.parseScoreLevels(definition.getProperties());
      } catch (IllegalArgumentException e) {
        throw new ValidationException(AIServerPlugin.MSG.getMsg("jevjob.score.invalid"));
      }
      // A score job needs 2 to 10 levels; for example, 1 or 11 levels are rejected. The minimum is
      // passed as a message argument, sharing the message used for criteria.
      if (levels.size() < 2) {
        throw new ValidationException(AIServerPlugin.MSG.getMsg("jevjob.criteria.minimum", 2));
      }
      if (levels.size() > 10) {
        throw new ValidationException(AIServerPlugin.MSG.getMsg("jevjob.score.maximum"));
      }
      for (int i = 0; i < levels.size(); i++) {
        // The level's position is reported counting from 1, so the first row is 1.
        if (levels.get(i).isEmpty()) {
          throw new ValidationException(AIServerPlugin.MSG.getMsg("jevjob.score.required", i + 1));
        }
      }
      return;
    }
    // Only type choice reaches this point; its criteria table is checked next.
    List<JevQueryJob.Criterion> criteria;
    try {
      criteria = JevQueryJob.parseCriteria(definition.getProperty(PROP_CRITERIA));
    } catch (IllegalArgumentException e) {
      throw new ValidationException(AIServerPlugin.MSG.getMsg("jevjob.criteria.invalid"));
    }
    // A choice job needs at least one criterion.
    if (criteria.isEmpty()) {
      throw new ValidationException(AIServerPlugin.MSG.getMsg("jevjob.criteria.minimum", 1));
    }
    // Each row needs both a key and a description, and each key is compared with every earlier key
    // using exact, case-sensitive equality. For example, keys "yes", "no", "yes" fail when i = 2
    // and j = 0.
    for (int i = 0; i < criteria.size(); i++) {
      if (criteria.get(i).key().isEmpty() || criteria.get(i).description().isEmpty()) {
        throw new ValidationException(AIServerPlugin.MSG.getMsg("jevjob.criteria.required", i + 1));
      }
      for (int j = 0; j < i; j++) {
        if (criteria.get(i).key().equals(criteria.get(j).key())) {
          throw new ValidationException(AIServerPlugin.MSG.getMsg("jevjob.criteria.unique"));
        }
      }
    }
  }

  @Override
  public JobSummaryInfo getSummary(@Nonnull JobDefinition definition) {
    // A missing prompt is shown as empty, and a longer one is cut to its first 200 characters plus
    // "...", so a 250-character prompt becomes 203 characters.
    String prompt = definition.getProperty("PROMPT");
    if (prompt == null) {
      prompt = "";
    }
    if (prompt.length() > 200) {
      prompt = prompt.substring(0, 200) + "...";
    }
    List<SummaryEntry> summary = new ArrayList<>();
    summary.add(new SummaryEntry("", AIServerPlugin.MSG.getMsg("jevjob.summary", prompt)));
    String jobType = definition.getProperties().getOrDefault(PROP_TYPE, TYPE_NOUL);
    // The type line appears only for non-default types; the message key is built by appending the
    // type, for example "jevjob.type.score", the same key used for the select label.
    if (!TYPE_NOUL.equals(jobType)) {
      summary.add(new SummaryEntry(AIServerPlugin.MSG.getMsg("jevjob.type"), AIServerPlugin.MSG.getMsg("jevjob.type." + jobType)));
    }
    List<SummaryEntry> conditionSummary = new ArrayList<>();
    ConditionDefinition condition = definition.getCondition();
    // A condition summary exists only when a condition is set, and a blank type falls back to
    // success, as in `validateCondition`.
    if (condition != null) {
      String conditionType = condition.getProperty(CONDITION_TYPE);
      if (conditionType == null || conditionType.trim().isEmpty()) {
        conditionType = CONDITION_SUCCESS;
      }
      conditionSummary.add(new SummaryEntry(AIServerPlugin.MSG.getMsg("condition"), conditionSummaryText(condition, conditionType)));
    }
    return new JobSummaryInfo(summary, conditionSummary);
  }

  /**
   * Accepts either a bracketed placeholder or a finite number within `minimum`..`maximum`, both
   * bounds inclusive. A null value becomes the empty string and goes through the same checks.
   */
  private static void checkNumberRange(String value,
                                       String errorMessageKey,
                                       double minimum,
                                       double maximum) throws ValidationException {
    String formula = value == null ? "" : value.trim();
    // The `FloatField` format check runs first; any text that passes it still gets one of the two
    // checks below.
    if (!FloatField.isValidValue(formula)) {
      throw new ValidationException(AIServerPlugin.MSG.getMsg(errorMessageKey));
    }
    // One `[` followed by one or more characters that are not `]` and then a closing `]`, such as
    // "[Limit]", is accepted without a range check, since it has no number to compare.
    if (formula.matches("^\\[[^\\]]+?\\]$")) {
      return;
    }
    try {
      // If text that passed the format check still fails to parse, for example an empty string,
      // the `NumberFormatException` below is turned into the same validation error.
      double number = Double.parseDouble(formula);
      // `Double.parseDouble` accepts "NaN" and "Infinity", so these are rejected explicitly. With
      // bounds 0..1, "0.75" passes and "1.5" fails.
      if (Double.isNaN(number) || Double.isInfinite(number) || number < minimum || number > maximum) {
        throw new ValidationException(AIServerPlugin.MSG.getMsg(errorMessageKey));
      }
    } catch (NumberFormatException e) {
      throw new ValidationException(AIServerPlugin.MSG.getMsg(errorMessageKey));
    }
  }

  /**
   * Builds the condition line from the message key for the chosen type, filled with that
   * condition's stored input value.
   */
  private static String conditionSummaryText(ConditionDefinition condition, String conditionType) {
    return switch (conditionType) {
      case CONDITION_MIN_CONFIDENCE -> AIServerPlugin.MSG.getMsg("jevjob.condition.minimumConfidence.summary",
          condition.getProperty("MinimumConfidence"));
      case CONDITION_MAX_CONFIDENCE -> AIServerPlugin.MSG.getMsg("jevjob.condition.maximumConfidence.summary",
          condition.getProperty("MaximumConfidence"));
      case CONDITION_CHOICE -> AIServerPlugin.MSG.getMsg("jevjob.condition.choice.summary",
          condition.getProperty("Choice"));
      case CONDITION_MIN_VALUE -> AIServerPlugin.MSG.getMsg("jevjob.condition.minimumValue.summary",
          condition.getProperty("MinimumValue"));
      case CONDITION_MAX_VALUE -> AIServerPlugin.MSG.getMsg("jevjob.condition.maximumValue.summary",
          condition.getProperty("MaximumValue"));
      // The success case and any unmatched type land here; `Boolean.parseBoolean` treats a missing
      // value, or anything other than "true" in any letter case, as false.
      default -> AIServerPlugin.MSG.getMsg(Boolean.parseBoolean(condition.getProperty("SuccessCondition"))
          ? "jevjob.condition.successful.true"
          : "jevjob.condition.successful.false");
    };
  }
}
