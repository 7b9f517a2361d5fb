PRAGMA user_version = 14;
-- Sample content database of the app (sqlite3 dialect). The build runs
--   sqlite3 target/generated-res/raw/fensator < src/main/sql/fensator.sql
-- and ships the file as the raw resource "fensator" (FensaTorDatabaseHelper.checkDatabase).
-- All content below is small invented sample content; anatomical terms are general knowledge.
-- Conventions the code relies on:
--  * translation keys (ixrivan_key) are integers; here a structure's name key equals its _id and
--    the other keys start at 1001;
--  * colours are 6-digit hex without '#'; language.lang holds the upper-case ISO code
--    (LanguageQueries looks it up with LIKE, StructureInfosFragment compares with "LA");
--  * slice.sort_order is the image index in the module (zip entries <code>#<contrast>#images-NNNN.jpg);
--  * contrast 'contraste_' is each series' default contrast (ViewerActivity).

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE language (_id INTEGER PRIMARY KEY, lang TEXT NOT NULL);
INSERT INTO language VALUES (1,'EN'),(2,'FR'),(3,'LA');

CREATE TABLE translation (ixrivan_key INTEGER NOT NULL, lang_id INTEGER NOT NULL, value TEXT NOT NULL,
  normalized TEXT, pronunciation TEXT, PRIMARY KEY (ixrivan_key, lang_id));
CREATE TABLE module (_id INTEGER PRIMARY KEY, ixrivan_code TEXT NOT NULL UNIQUE, short_name_id INTEGER,
  name_id INTEGER, pack TEXT, region TEXT, sort_order INTEGER, region_sort_order INTEGER, zipVersion INTEGER);
CREATE TABLE series (_id INTEGER PRIMARY KEY, module_id INTEGER NOT NULL, name_id INTEGER, number_of_images INTEGER,
  canvas_width INTEGER, canvas_height INTEGER, modality_id INTEGER, background_color TEXT, start_index INTEGER,
  sort_order INTEGER, full_search INTEGER);
CREATE TABLE slice (_id INTEGER PRIMARY KEY, series_id INTEGER NOT NULL, sort_order INTEGER, left TEXT, right TEXT,
  title_id1 INTEGER, title_id2 INTEGER, orientation_name_id INTEGER);
CREATE TABLE icon (_id INTEGER PRIMARY KEY, name TEXT NOT NULL);
CREATE TABLE structure (_id INTEGER PRIMARY KEY, name_id INTEGER, parent_id INTEGER, desc_key INTEGER,
  patronym TEXT, icon_id INTEGER);
CREATE TABLE description (desc_key INTEGER NOT NULL, lang_id INTEGER NOT NULL, value TEXT, PRIMARY KEY (desc_key, lang_id));
CREATE TABLE filter (_id INTEGER PRIMARY KEY, module_id INTEGER NOT NULL, parent_id INTEGER, name_id INTEGER,
  sort_order INTEGER, active INTEGER, default_active INTEGER, layer TEXT, icon_id INTEGER, category TEXT);
CREATE TABLE point (_id INTEGER PRIMARY KEY, slice_id INTEGER NOT NULL, structure_id INTEGER, filter_id INTEGER,
  x_pixel INTEGER, y_pixel INTEGER, color TEXT, priority INTEGER);
CREATE TABLE contrast (_id INTEGER PRIMARY KEY, series_id INTEGER NOT NULL, name_id INTEGER, ixrivan_code TEXT,
  sort_order INTEGER);
CREATE TABLE cross_reference_titles (_id INTEGER PRIMARY KEY, series_id INTEGER NOT NULL, sort_order INTEGER,
  name_id INTEGER, destination INTEGER);
CREATE TABLE cross_reference_lines (_id INTEGER PRIMARY KEY, slice_id INTEGER NOT NULL, sort_order INTEGER,
  pt1x INTEGER, pt1y INTEGER, pt2x INTEGER, pt2y INTEGER);
CREATE TABLE alignments (_id INTEGER PRIMARY KEY, value TEXT NOT NULL);
CREATE TABLE text_overlays (_id INTEGER PRIMARY KEY, slice_id INTEGER NOT NULL, lang_id INTEGER NOT NULL, layer TEXT,
  value TEXT, x INTEGER, y INTEGER, w INTEGER, h INTEGER, color TEXT, font_size INTEGER, align_id INTEGER);
CREATE INDEX point_slice ON point (slice_id);
CREATE INDEX point_structure ON point (structure_id);
CREATE INDEX slice_series ON slice (series_id);

-- Icons: assets cats/<name>.png (cats/anatomie-generale.png is the default).
INSERT INTO icon VALUES (1,'bones'),(2,'muscles'),(3,'ligaments'),(4,'vessels'),(5,'nervous-system'),
  (6,'organs'),(7,'lungs'),(8,'anatomie-generale');

-- ---------------------------------------------------------------- structures
CREATE TEMP TABLE st (id INTEGER, parent INTEGER, icon INTEGER, descr INTEGER, patronym TEXT,
  en TEXT, fr TEXT, la TEXT, la_pron TEXT);
INSERT INTO st VALUES
 (1,NULL,1,NULL,NULL,'Skeleton','Squelette','Systema skeletale',NULL),
 (2,1,1,2,NULL,'Bones of the lower limb','Os du membre inférieur','Ossa membri inferioris',NULL),
 (3,2,1,3,NULL,'Femur','Fémur','Femur','FE-mur'),
 (4,2,1,4,NULL,'Patella','Patella','Patella','pa-TEL-la'),
 (5,2,1,5,NULL,'Tibia','Tibia','Tibia','TI-bi-a'),
 (6,2,1,6,NULL,'Fibula','Fibula','Fibula','FI-bu-la'),
 (7,1,1,7,NULL,'Vertebral column','Colonne vertébrale','Columna vertebralis',NULL),
 (8,7,1,8,NULL,'Fourth lumbar vertebra','Quatrième vertèbre lombale','Vertebra lumbalis IV',NULL),
 (9,7,1,9,NULL,'Sacrum','Sacrum','Os sacrum','os SA-crum'),
 (10,1,1,10,NULL,'Sternum','Sternum','Sternum','STER-num'),
 (11,1,1,11,NULL,'Mandible','Mandibule','Mandibula','man-DI-bu-la'),
 (12,NULL,2,NULL,NULL,'Muscular system','Système musculaire','Systema musculare',NULL),
 (13,12,2,13,NULL,'Quadriceps femoris','Muscle quadriceps fémoral','Musculus quadriceps femoris',NULL),
 (14,12,2,14,NULL,'Gastrocnemius','Muscle gastrocnémien','Musculus gastrocnemius',NULL),
 (15,12,2,15,NULL,'Psoas major','Muscle grand psoas','Musculus psoas major',NULL),
 (16,17,3,16,NULL,'Patellar ligament','Ligament patellaire','Ligamentum patellae',NULL),
 (17,NULL,3,17,NULL,'Knee joint','Articulation du genou','Articulatio genus','ar-ti-cu-LA-ti-o GE-nus'),
 (18,17,3,18,NULL,'Anterior cruciate ligament','Ligament croisé antérieur','Ligamentum cruciatum anterius',NULL),
 (19,17,3,19,NULL,'Posterior cruciate ligament','Ligament croisé postérieur','Ligamentum cruciatum posterius',NULL),
 (20,17,3,20,NULL,'Medial meniscus','Ménisque médial','Meniscus medialis',NULL),
 (21,17,3,21,NULL,'Lateral meniscus','Ménisque latéral','Meniscus lateralis',NULL),
 (22,NULL,4,NULL,NULL,'Cardiovascular system','Système cardiovasculaire','Systema cardiovasculare',NULL),
 (23,22,4,23,NULL,'Heart','Cœur','Cor','COR'),
 (24,22,4,24,NULL,'Aorta','Aorte','Aorta','a-OR-ta'),
 (25,22,4,25,NULL,'Popliteal artery','Artère poplitée','Arteria poplitea',NULL),
 (26,NULL,7,NULL,NULL,'Respiratory system','Système respiratoire','Systema respiratorium',NULL),
 (27,26,7,27,NULL,'Right lung','Poumon droit','Pulmo dexter',NULL),
 (28,26,7,28,NULL,'Left lung','Poumon gauche','Pulmo sinister',NULL),
 (29,26,7,29,NULL,'Trachea','Trachée','Trachea','tra-CHE-a'),
 (30,NULL,5,NULL,NULL,'Nervous system','Système nerveux','Systema nervosum',NULL),
 (31,30,5,31,NULL,'Brain','Cerveau','Cerebrum','CE-re-brum'),
 (32,30,5,32,NULL,'Cerebellum','Cervelet','Cerebellum','ce-re-BEL-lum'),
 (33,30,5,33,NULL,'Spinal cord','Moelle spinale','Medulla spinalis',NULL),
 (34,35,6,34,NULL,'Palatine tonsil','Tonsille palatine','Tonsilla palatina',NULL),
 (35,26,6,35,NULL,'Pharynx','Pharynx','Pharynx','PHA-rynx'),
 (36,35,6,36,'Eustachi','Auditory tube','Trompe auditive','Tuba auditiva',NULL),
 (37,NULL,6,37,NULL,'Eyeball','Globe oculaire','Bulbus oculi',NULL),
 (38,26,7,38,NULL,'Maxillary sinus','Sinus maxillaire','Sinus maxillaris',NULL),
 (39,7,1,39,NULL,'Intervertebral disc L4-L5','Disque intervertébral L4-L5','Discus intervertebralis L4-L5',NULL),
 (40,NULL,6,40,NULL,'Liver','Foie','Hepar','HE-par'),
 (41,22,4,41,'Willis','Cerebral arterial circle','Cercle artériel du cerveau','Circulus arteriosus cerebri',NULL);
INSERT INTO structure (_id, name_id, parent_id, desc_key, patronym, icon_id)
  SELECT id, id, parent, descr, patronym, icon FROM st;
INSERT INTO translation (ixrivan_key, lang_id, value, pronunciation)
  SELECT id, 1, en, NULL FROM st UNION ALL SELECT id, 2, fr, NULL FROM st UNION ALL SELECT id, 3, la, la_pron FROM st;

-- Descriptions (HTML fragments placed inside a <p>); 40 has English only, roots have none.
CREATE TEMP TABLE ds (k INTEGER, en TEXT, fr TEXT);
INSERT INTO ds VALUES
 (2,'The <b>bones of the lower limb</b> carry the weight of the body.','Les <b>os du membre inférieur</b> portent le poids du corps.'),
 (3,'The <b>femur</b> is the bone of the thigh, the longest bone of the body.<br/><span class="source">Sample content</span>','Le <b>fémur</b> est l''os de la cuisse, le plus long os du corps.<br/><span class="source">Contenu d''exemple</span>'),
 (4,'The <b>patella</b> is a sesamoid bone in front of the knee.','La <b>patella</b> (rotule) est un os sésamoïde situé en avant du genou.'),
 (5,'The <b>tibia</b> is the medial, weight-bearing bone of the leg.','Le <b>tibia</b> est l''os médial de la jambe, qui porte le poids du corps.'),
 (6,'The <b>fibula</b> is the slender lateral bone of the leg.','La <b>fibula</b> (péroné) est l''os grêle et latéral de la jambe.'),
 (7,'The <b>vertebral column</b> protects the spinal cord.','La <b>colonne vertébrale</b> protège la moelle spinale.'),
 (8,'A <b>lumbar vertebra</b> has a large body and a short spinous process.','Une <b>vertèbre lombale</b> a un corps volumineux et un processus épineux court.'),
 (9,'The <b>sacrum</b> is formed by five fused vertebrae.','Le <b>sacrum</b> est formé de cinq vertèbres soudées.'),
 (10,'The <b>sternum</b> is the flat bone at the front of the thorax.','Le <b>sternum</b> est l''os plat de la face antérieure du thorax.'),
 (11,'The <b>mandible</b> is the bone of the lower jaw.','La <b>mandibule</b> est l''os de la mâchoire inférieure.'),
 (13,'The <b>quadriceps femoris</b> extends the knee.','Le <b>muscle quadriceps fémoral</b> étend le genou.'),
 (14,'The <b>gastrocnemius</b> forms the bulk of the calf.','Le <b>muscle gastrocnémien</b> forme le relief du mollet.'),
 (15,'The <b>psoas major</b> flexes the hip.','Le <b>muscle grand psoas</b> fléchit la hanche.'),
 (16,'The <b>patellar ligament</b> joins the patella to the tibia.','Le <b>ligament patellaire</b> unit la patella au tibia.'),
 (17,'The <b>knee joint</b> joins the femur, the tibia and the patella.','L''<b>articulation du genou</b> unit le fémur, le tibia et la patella.'),
 (18,'The <b>anterior cruciate ligament</b> stops the tibia from sliding forward.','Le <b>ligament croisé antérieur</b> empêche le tibia de glisser en avant.'),
 (19,'The <b>posterior cruciate ligament</b> stops the tibia from sliding backward.','Le <b>ligament croisé postérieur</b> empêche le tibia de glisser en arrière.'),
 (20,'The <b>medial meniscus</b> is a C-shaped fibrocartilage.','Le <b>ménisque médial</b> est un fibrocartilage en forme de C.'),
 (21,'The <b>lateral meniscus</b> is an almost circular fibrocartilage.','Le <b>ménisque latéral</b> est un fibrocartilage presque circulaire.'),
 (23,'The <b>heart</b> pumps blood through the body.','Le <b>cœur</b> propulse le sang dans le corps.'),
 (24,'The <b>aorta</b> is the main artery leaving the heart.','L''<b>aorte</b> est la principale artère qui naît du cœur.'),
 (25,'The <b>popliteal artery</b> runs behind the knee.','L''<b>artère poplitée</b> chemine en arrière du genou.'),
 (27,'The <b>right lung</b> has three lobes.','Le <b>poumon droit</b> a trois lobes.'),
 (28,'The <b>left lung</b> has two lobes.','Le <b>poumon gauche</b> a deux lobes.'),
 (29,'The <b>trachea</b> leads air from the larynx to the bronchi.','La <b>trachée</b> conduit l''air du larynx aux bronches.'),
 (31,'The <b>brain</b> is the largest part of the central nervous system.','Le <b>cerveau</b> est la plus grande partie du système nerveux central.'),
 (32,'The <b>cerebellum</b> coordinates movement.','Le <b>cervelet</b> coordonne les mouvements.'),
 (33,'The <b>spinal cord</b> lies in the vertebral canal.','La <b>moelle spinale</b> occupe le canal vertébral.'),
 (34,'The <b>palatine tonsil</b> is a mass of lymphoid tissue in the throat.','La <b>tonsille palatine</b> (amygdale) est un amas de tissu lymphoïde de la gorge.'),
 (35,'The <b>pharynx</b> is shared by the air and food passages.','Le <b>pharynx</b> est commun aux voies aériennes et digestives.'),
 (36,'The <b>auditory tube</b> joins the middle ear to the pharynx.','La <b>trompe auditive</b> relie l''oreille moyenne au pharynx.'),
 (37,'The <b>eyeball</b> lies in the orbit.','Le <b>globe oculaire</b> est logé dans l''orbite.'),
 (38,'The <b>maxillary sinus</b> is the largest paranasal sinus.','Le <b>sinus maxillaire</b> est le plus grand des sinus paranasaux.'),
 (39,'The <b>intervertebral disc</b> lies between two vertebral bodies.','Le <b>disque intervertébral</b> est situé entre deux corps vertébraux.'),
 (40,'The <b>liver</b> is the largest gland of the body.',NULL),
 (41,'The <b>cerebral arterial circle</b> joins the arteries of the brain.','Le <b>cercle artériel du cerveau</b> unit les artères du cerveau.');
INSERT INTO description SELECT k, 1, en FROM ds UNION ALL SELECT k, 2, fr FROM ds WHERE fr IS NOT NULL;

-- ---------------------------------------------------------------- other translation keys (en, fr)
CREATE TEMP TABLE tr (k INTEGER, en TEXT, fr TEXT);
INSERT INTO tr VALUES
 -- module short names (1001..) and long names (1011..)
 (1001,'Knee MRI','IRM du genou'),(1002,'Thorax CT','TDM du thorax'),(1003,'Head CT','TDM de la tête'),
 (1004,'Lumbar spine','Rachis lombaire'),(1005,'Hip CT','TDM de la hanche'),
 (1011,'Knee: MRI atlas','Genou : atlas IRM'),(1012,'Thorax CT: heart and lungs','TDM du thorax : cœur et poumons'),
 (1013,'Head CT: brain and skull','TDM de la tête : cerveau et crâne'),(1014,'Lumbar spine: MRI and radiograph','Rachis lombaire : IRM et radiographie'),
 (1015,'Hip CT: femur and pelvis','TDM de la hanche : fémur et bassin'),
 -- series names
 (1101,'Sagittal','Sagittal'),(1102,'Axial','Axial'),(1103,'Coronal','Coronal'),(1104,'Sagittal T2','Sagittal T2'),
 (1105,'Lateral radiograph','Radiographie de profil'),
 -- slice orientations
 (1201,'Sagittal view','Vue sagittale'),(1202,'Axial view','Vue axiale'),(1203,'Coronal view','Vue coronale'),
 (1204,'Lateral view','Vue de profil'),
 -- slice titles
 (1301,'Lateral part','Partie latérale'),(1302,'Midline','Ligne médiane'),(1303,'Medial part','Partie médiale'),
 (1304,'Upper level','Niveau supérieur'),(1305,'Middle level','Niveau moyen'),(1306,'Lower level','Niveau inférieur'),
 -- contrasts
 (1401,'T1','T1'),(1402,'T2','T2'),(1403,'Proton density','Densité de protons'),(1404,'Mediastinum','Médiastin'),
 (1405,'Lung','Poumon'),(1406,'Bone','Os'),(1407,'Brain','Cerveau'),(1408,'Standard','Standard'),(1409,'Inverted','Inversé'),
 -- filters (some filters use structure keys: 16, 23, 30, 39)
 (1501,'Bones','Os'),(1502,'Ligaments','Ligaments'),(1503,'Muscles','Muscles'),(1504,'Vessels','Vaisseaux'),
 (1505,'Organs','Organes'),(1506,'Cruciate ligaments','Ligaments croisés'),(1507,'Menisci','Ménisques'),
 (1508,'Lungs','Poumons'),(1509,'Airways','Voies aériennes'),(1510,'Sinuses','Sinus'),(1511,'Great vessels','Gros vaisseaux'),
 -- cross-reference titles
 (1601,'Axial reference','Repère axial'),(1602,'Sagittal reference','Repère sagittal'),
 (1603,'Coronal reference','Repère coronal'),(1604,'Overview','Vue d''ensemble');
INSERT INTO translation (ixrivan_key, lang_id, value) SELECT k, 1, en FROM tr UNION ALL SELECT k, 2, fr FROM tr;

-- ---------------------------------------------------------------- modules
-- pack: 'FREE' = free module (UserSession.isFreeDocument); 'R_1'..'R_3' = legacy pack (PurchaseVerifier:
-- head and neck, thorax abdomen pelvis, musculoskeletal); NULL = premium only.
-- knee_mri free, thorax_ct, lumbar_spine and hip_ct premium, head_ct in legacy pack R_1.
INSERT INTO module VALUES
 (1,'knee_mri',1001,1011,'FREE','Limbs',1,1,1),
 (2,'thorax_ct',1002,1012,NULL,'ThoraxAbdoPelvis',1,1,1),
 (3,'head_ct',1003,1013,'R_1','HeadNeck',1,1,1),
 (4,'lumbar_spine',1004,1014,NULL,'Spine',1,1,1),
 (5,'hip_ct',1005,1015,NULL,'Limbs',2,2,1);

-- series: 2 per module, 5 slices each (hip_ct: 1 series of 3); slice sort_order runs from 1 in each module
INSERT INTO series (_id, module_id, name_id, number_of_images, canvas_width, canvas_height, modality_id,
  background_color, start_index, sort_order, full_search) VALUES
 (1,1,1101,5,448,512,4,'000000',1,1,1),
 (2,1,1102,5,512,448,4,'000000',6,2,0),
 (3,2,1102,5,512,512,3,'000000',1,1,1),
 (4,2,1103,5,512,640,3,'000000',6,2,0),
 (5,3,1102,5,512,512,3,'101010',1,1,1),
 (6,3,1101,5,512,512,3,'101010',6,2,0),
 (7,4,1104,5,384,512,4,'000000',1,1,1),
 (8,4,1105,5,400,500,2,'202020',6,2,0),
 (9,5,1103,3,512,512,3,'000000',1,1,1);

WITH RECURSIVE n(k) AS (SELECT 0 UNION ALL SELECT k + 1 FROM n WHERE k < 4),
 o(series_id, orient, l, r, titles) AS (VALUES
  (1,1201,'A','P','lat'),(2,1202,'R','L',NULL),(3,1202,'R','L','lvl'),(4,1203,'R','L',NULL),
  (5,1202,'R','L','lvl'),(6,1201,'A','P',NULL),(7,1201,'A','P','lat'),(8,1204,'A','P',NULL),(9,1203,'R','L',NULL))
INSERT INTO slice (_id, series_id, sort_order, left, right, title_id1, title_id2, orientation_name_id)
 SELECT (se._id - 1) * 5 + k + 1, se._id, se.start_index + k, o.l, o.r,
   CASE o.titles WHEN 'lat' THEN (CASE WHEN k < 2 THEN 1301 WHEN k = 2 THEN 1302 ELSE 1303 END)
                 WHEN 'lvl' THEN (CASE WHEN k < 2 THEN 1304 WHEN k = 2 THEN 1305 ELSE 1306 END) END,
   CASE WHEN se._id = 1 AND k = 2 THEN 4 END,   -- "Midline - Patella"
   o.orient
 FROM series se JOIN o ON o.series_id = se._id CROSS JOIN n WHERE n.k < se.number_of_images ORDER BY 1;

-- contrasts: 'contraste_' first in each series
INSERT INTO contrast (series_id, name_id, ixrivan_code, sort_order) VALUES
 (1,1401,'contraste_',1),(1,1402,'contraste_t2',2),(1,1403,'contraste_pd',3),
 (2,1401,'contraste_',1),(2,1402,'contraste_t2',2),
 (3,1404,'contraste_',1),(3,1405,'contraste_lung',2),(3,1406,'contraste_bone',3),
 (4,1404,'contraste_',1),(4,1405,'contraste_lung',2),
 (5,1407,'contraste_',1),(5,1406,'contraste_bone',2),
 (6,1407,'contraste_',1),(6,1406,'contraste_bone',2),
 (7,1402,'contraste_',1),(7,1401,'contraste_t1',2),
 (8,1408,'contraste_',1),(8,1409,'contraste_inv',2),
 (9,1406,'contraste_',1);

-- ---------------------------------------------------------------- filters (parents, then children)
-- layer: comma-separated layer image sets (<code>#<layer>#images-NNNN.png); category: bookmark key
INSERT INTO filter (_id, module_id, parent_id, name_id, sort_order, active, default_active, layer, icon_id, category) VALUES
 (1,1,NULL,1501,1,1,1,NULL,1,'bones'),
 (2,1,NULL,1502,2,1,1,NULL,3,'ligaments'),
 (3,1,NULL,1503,3,1,1,NULL,2,'muscles'),
 (4,1,NULL,1504,4,0,0,NULL,4,'vessels'),
 (5,1,2,1506,1,1,1,'cruciate',3,'cruciate'),
 (6,1,2,1507,2,1,1,'menisci',3,'menisci'),
 (7,1,2,16,3,1,1,NULL,3,'patellar_ligament'),
 (8,2,NULL,1501,1,1,1,NULL,1,'bones'),
 (9,2,NULL,22,2,1,1,NULL,4,'cardiovascular'),
 (10,2,NULL,26,3,1,1,NULL,7,'respiratory'),
 (11,2,NULL,1505,4,0,0,NULL,6,'organs'),
 (12,2,9,23,1,1,1,NULL,4,'heart'),
 (13,2,9,1511,2,0,0,NULL,4,'great_vessels'),
 (14,2,10,1508,1,1,1,'lungs,airways',7,'lungs'),
 (15,2,10,1509,2,1,1,'airways',7,'airways'),
 (16,3,NULL,1501,1,1,1,NULL,1,'bones'),
 (17,3,NULL,30,2,1,1,'brain',5,'nervous'),
 (18,3,NULL,1505,3,1,1,NULL,6,'organs'),
 (19,3,18,1510,1,1,1,NULL,7,'sinuses'),
 (20,3,18,35,2,1,1,NULL,6,'pharynx'),
 (21,3,NULL,1504,4,0,0,NULL,4,'vessels'),
 (27,3,18,37,3,1,1,NULL,6,'eye'),
 (22,4,NULL,1501,1,1,1,NULL,1,'bones'),
 (23,4,NULL,1503,2,1,1,NULL,2,'muscles'),
 (24,4,NULL,30,3,1,1,NULL,5,'nervous'),
 (25,4,22,7,1,1,1,NULL,1,'vertebrae'),
 (26,4,22,39,2,1,1,NULL,1,'discs'),
 (28,5,NULL,1501,1,1,1,NULL,1,'bones');

-- ---------------------------------------------------------------- points
-- For each series: structure, filter, colour, position on the first slice (x, y), shift per slice
-- (dx, dy), and the slices (k_from..k_to, 0-based in the series) where it shows; priority = row order.
CREATE TEMP TABLE pt (series_id INTEGER, structure_id INTEGER, filter_id INTEGER, color TEXT,
  x INTEGER, y INTEGER, dx INTEGER, dy INTEGER, k_from INTEGER, k_to INTEGER, priority INTEGER);
INSERT INTO pt VALUES
 (1,3,1,'F5F5DC',200,140,4,0,0,4,1),(1,5,1,'F5F5DC',210,380,4,0,0,4,2),(1,4,1,'F5F5DC',330,220,0,0,1,3,3),
 (1,18,5,'00BFFF',230,260,2,0,1,3,4),(1,19,5,'00BFFF',200,280,2,0,1,3,5),(1,16,7,'1E90FF',320,320,0,0,1,3,6),
 (1,13,3,'FF6347',260,60,0,6,0,4,7),(1,14,3,'FF6347',110,420,0,-4,0,4,8),(1,25,4,'FF0000',100,300,0,0,1,3,9),
 (2,3,1,'F5F5DC',250,200,0,6,0,4,1),(2,4,1,'F5F5DC',260,60,0,4,0,2,2),(2,6,1,'F5F5DC',420,300,0,0,2,4,3),
 (2,20,6,'7FFF00',160,240,0,0,0,4,4),(2,21,6,'7FFF00',350,240,0,0,0,4,5),(2,25,4,'FF0000',260,370,0,0,0,4,6),
 (3,23,12,'DC143C',280,280,0,4,0,4,1),(3,24,13,'FF0000',230,200,0,4,0,3,2),(3,27,14,'87CEEB',130,250,0,5,0,4,3),
 (3,28,14,'87CEEB',390,250,0,5,0,4,4),(3,29,15,'ADD8E6',256,150,0,0,0,1,5),(3,10,8,'F5F5DC',256,110,0,6,0,4,6),
 (3,40,11,'DA70D6',150,380,0,0,3,4,7),
 (4,23,12,'DC143C',290,380,0,0,1,4,1),(4,24,13,'FF0000',260,250,0,0,0,4,2),(4,27,14,'87CEEB',140,300,0,0,0,4,3),
 (4,28,14,'87CEEB',380,300,0,0,0,4,4),(4,29,15,'ADD8E6',256,140,0,0,0,2,5),(4,40,11,'DA70D6',160,520,0,0,0,4,6),
 (5,31,17,'FFD700',256,230,0,6,0,4,1),(5,37,27,'DA70D6',180,90,0,0,0,1,2),(5,38,19,'DA70D6',190,180,0,0,1,3,3),
 (5,11,16,'F5F5DC',256,420,0,0,2,4,4),(5,34,20,'DA70D6',220,380,0,0,3,4,5),(5,36,20,'DA70D6',150,300,0,0,2,3,6),
 (5,41,21,'FF0000',256,300,0,0,0,2,7),
 (6,31,17,'FFD700',240,170,4,0,0,4,1),(6,32,17,'FFD700',330,330,4,0,0,4,2),(6,11,16,'F5F5DC',150,430,0,0,0,4,3),
 (6,35,20,'DA70D6',280,380,0,0,1,3,4),(6,33,17,'FFD700',300,470,0,0,1,4,5),
 (7,8,25,'F5F5DC',190,250,0,0,0,4,1),(7,39,26,'7FFF00',190,300,0,0,0,4,2),(7,9,25,'F5F5DC',200,440,0,0,1,3,3),
 (7,33,24,'FFD700',240,180,0,0,0,4,4),(7,15,23,'FF6347',120,300,-6,0,0,4,5),
 (8,8,25,'F5F5DC',170,230,0,0,0,4,1),(8,39,26,'7FFF00',175,285,0,0,0,4,2),(8,9,25,'F5F5DC',190,420,0,0,0,4,3),
 (8,15,23,'FF6347',110,300,0,0,1,3,4),
 (9,3,28,'F5F5DC',150,330,0,0,0,2,1),(9,3,28,'F5F5DC',362,330,0,0,0,2,2),(9,9,28,'F5F5DC',256,150,0,10,0,2,3);
INSERT INTO point (slice_id, structure_id, filter_id, x_pixel, y_pixel, color, priority)
 SELECT sl._id, pt.structure_id, pt.filter_id, pt.x + pt.dx * (sl.sort_order - se.start_index),
   pt.y + pt.dy * (sl.sort_order - se.start_index), pt.color, pt.priority
 FROM pt JOIN series se ON se._id = pt.series_id JOIN slice sl ON sl.series_id = se._id
 WHERE sl.sort_order - se.start_index BETWEEN pt.k_from AND pt.k_to ORDER BY sl._id, pt.priority;

-- ---------------------------------------------------------------- cross references
-- Titles: slots 1..3 per series; destination = series sort_order to jump to (0: not clickable).
-- Images are <code>#crossref-<series sort_order>-<slot>.jpg (256x256); lines are in that image's pixels.
INSERT INTO cross_reference_titles (series_id, sort_order, name_id, destination) VALUES
 (1,1,1601,2),(1,2,1604,0),(2,1,1602,1),
 (3,1,1603,2),(3,2,1604,0),(4,1,1601,1),
 (5,1,1602,2),(6,1,1601,1),(6,2,1604,0);
INSERT INTO cross_reference_lines (slice_id, sort_order, pt1x, pt1y, pt2x, pt2y)
 SELECT sl._id, crt.sort_order,
   CASE WHEN crt.sort_order = 1 THEN 20 ELSE 60 + 34 * (sl.sort_order - se.start_index) END,
   CASE WHEN crt.sort_order = 1 THEN 60 + 34 * (sl.sort_order - se.start_index) ELSE 20 END,
   CASE WHEN crt.sort_order = 1 THEN 236 ELSE 60 + 34 * (sl.sort_order - se.start_index) END,
   CASE WHEN crt.sort_order = 1 THEN 60 + 34 * (sl.sort_order - se.start_index) ELSE 236 END
 FROM cross_reference_titles crt JOIN series se ON se._id = crt.series_id JOIN slice sl ON sl.series_id = se._id
 ORDER BY sl._id, crt.sort_order;

-- ---------------------------------------------------------------- text overlays
INSERT INTO alignments VALUES (1,'left'),(2,'center'),(3,'right');
-- On every slice and in every language: the slice's side letters (layer NO_MASK, always shown);
-- on slices of modules with layers, a caption tied to a filter layer (shown while that filter is on).
CREATE TEMP TABLE ov (module_id INTEGER, layer TEXT, lang_id INTEGER, value TEXT);
INSERT INTO ov VALUES
 (1,'menisci',1,'Menisci'),(1,'menisci',2,'Ménisques'),(1,'menisci',3,'Menisci'),
 (2,'airways',1,'Airways'),(2,'airways',2,'Voies aériennes'),(2,'airways',3,'Viae aeriferae'),
 (3,'brain',1,'Brain window'),(3,'brain',2,'Fenêtre cérébrale'),(3,'brain',3,'Cerebrum');
INSERT INTO text_overlays (slice_id, lang_id, layer, value, x, y, w, h, color, font_size, align_id)
 SELECT sl._id, l._id, 'NO_MASK', sl.left, 8, 8, 60, 24, 'FFFFFF', 18, 1
   FROM slice sl CROSS JOIN language l
 UNION ALL
 SELECT sl._id, l._id, 'NO_MASK', sl.right, se.canvas_width - 68, 8, 60, 24, 'FFFFFF', 18, 3
   FROM slice sl JOIN series se ON se._id = sl.series_id CROSS JOIN language l
 UNION ALL
 SELECT sl._id, ov.lang_id, ov.layer, ov.value, 0, se.canvas_height - 40, se.canvas_width, 30, 'FFFF00', 16, 2
   FROM slice sl JOIN series se ON se._id = sl.series_id JOIN ov ON ov.module_id = se.module_id
 ORDER BY 1, 2;

-- ---------------------------------------------------------------- search form of every name
-- lower case without accents (œ written oe), as SuggestionQueries compares with LIKE
UPDATE translation SET normalized = lower(
 replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(
 replace(replace(replace(replace(replace(value,
 'é','e'),'è','e'),'ê','e'),'ë','e'),'à','a'),'â','a'),'î','i'),'ï','i'),'ô','o'),'û','u'),'ù','u'),
 'ü','u'),'ç','c'),'É','e'),'È','e'),'Œ','oe'),'œ','oe'),'À','a'));

DROP TABLE st; DROP TABLE ds; DROP TABLE tr; DROP TABLE pt; DROP TABLE ov;
