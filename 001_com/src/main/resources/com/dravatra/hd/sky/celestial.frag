#version 330 core
// Sky colour with the sun and moon discs: the view ray of each pixel comes from the inverse projection.
uniform mat4 projectionMatrix;
uniform vec3 cameraPosition;
uniform vec3 skyColor;
uniform vec3 sunDirection;
uniform vec3 moonDirection;
uniform vec2 bodyVisibility;

in vec2 ndc;
out vec4 colour;

void main()
{
	vec4 far = inverse(projectionMatrix) * vec4(ndc, 1.0, 1.0);
	vec3 ray = normalize(far.xyz / far.w);
	float sun = dot(ray, normalize(sunDirection));
	float moon = dot(ray, normalize(moonDirection));
	vec3 c = skyColor;
	c += bodyVisibility.x * (smoothstep(0.9990, 0.9995, sun) * vec3(1.0, 0.95, 0.8)
		+ pow(max(sun, 0.0), 64.0) * vec3(0.35, 0.28, 0.15));
	c += bodyVisibility.y * smoothstep(0.9993, 0.9996, moon) * vec3(0.8, 0.85, 0.95);
	colour = vec4(min(c, vec3(1.0)), 1.0);
}
