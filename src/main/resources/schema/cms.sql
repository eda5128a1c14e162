-- The component's own tables, one script per feature.
RUNSCRIPT FROM 'classpath:schema/cms-links.sql';
RUNSCRIPT FROM 'classpath:schema/cms-search.sql';
RUNSCRIPT FROM 'classpath:schema/cms-workflow.sql';
RUNSCRIPT FROM 'classpath:schema/cms-plugin.sql';
