#ifdef GL_ES
precision mediump float;
#endif

varying vec4 v_color;
varying vec2 v_texCoords;

uniform sampler2D u_texture;
uniform float time;
uniform float sections;
uniform float position;
uniform float offset;
uniform vec3 color1;
uniform vec3 color2;
uniform vec3 color3;
uniform vec3 color4;
uniform vec3 color5;

// Lays sheet i (0 to 3) of the given colour over what lies under it, below an edge that sways
// with time: sin has a period of 2*pi, so time's wrap to 0 shows no jump.
vec3 sheet(vec3 under, vec3 color, float i) {
    if (i >= sections) return under;
    float edge = position * (1.0 - i * offset / sections)
            + 0.05 * sin(time + v_texCoords.x * 3.0 + i * 1.7);
    float y = v_texCoords.y;
    // A soft shadow above the edge lifts the sheet off the one under it.
    vec3 shaded = under * (1.0 - 0.35 * (1.0 - smoothstep(edge, edge + 0.03, y)));
    return y < edge ? color : shaded;
}

void main() {
    vec3 c = color1;
    c = sheet(c, color2, 0.0);
    c = sheet(c, color3, 1.0);
    c = sheet(c, color4, 2.0);
    c = sheet(c, color5, 3.0);
    gl_FragColor = v_color * texture2D(u_texture, v_texCoords) * vec4(c, 1.0);
}
